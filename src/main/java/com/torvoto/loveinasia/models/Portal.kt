/*
 * Parse Portal object. FIELD_NAME is the column that portals are queried by.
 */
package com.torvoto.loveinasia.models

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Portal")
class Portal : ParseObject() {
    companion object {
        const val FIELD_NAME = "name"
    }
}
