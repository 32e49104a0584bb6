/*
 * Parse _User type. getLoggedUser returns the current user, or null when logged out.
 */
package com.torvoto.loveinasia.models

import com.parse.ParseClassName
import com.parse.ParseUser

@ParseClassName("_User")
class User : ParseUser() {
    companion object {
        @JvmStatic
        fun getLoggedUser(): User? = ParseUser.getCurrentUser() as User?
    }
}
