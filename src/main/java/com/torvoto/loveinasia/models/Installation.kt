/*
 * Maps Parse's _Installation class to this type. getDeviceInstallation casts the current
 * installation, which relies on the subclass being registered.
 */
package com.torvoto.loveinasia.models

import com.parse.ParseClassName
import com.parse.ParseInstallation

@ParseClassName("_Installation")
class Installation : ParseInstallation() {
    companion object {
        @JvmStatic
        fun getDeviceInstallation(): Installation? = ParseInstallation.getCurrentInstallation() as Installation?
    }
}
