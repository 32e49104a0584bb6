/*
 * Parse UserInfo type, with the column names of its user and portal pointers.
 */
package com.torvoto.loveinasia.models

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("UserInfo")
class UserInfo : ParseObject() {
    companion object {
        const val FIELD_USER = "user"
        const val FIELD_PORTAL = "portal"
    }
}
