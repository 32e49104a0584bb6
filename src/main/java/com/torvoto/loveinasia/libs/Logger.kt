/*
 * Logs errors under one tag, and a null message is logged as "null".
 */
package com.torvoto.loveinasia.libs

import android.util.Log

object Logger {
    @JvmStatic
    fun error(message: String?) {
        Log.e("LoveInAsia", message ?: "null")
    }
}
