package com.torvoto.loveinasia.base

import android.util.Log

/**
 * Stand-in for the analytics service, which is not served here: screen views are logged.
 */
class Analytics {
    /**
     * Only writes to Logcat under the tag Analytics; nothing else happens.
     */
    fun trackFragmentScreenView(screenName: String) {
        // Tests look for this exact text, e.g. "screen_view BaseFragment".
        Log.i("Analytics", "screen_view $screenName")
    }

    companion object {
        private val instance = Analytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
