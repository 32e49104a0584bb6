/*
 * Keeps only the objectId of the given UserInfo fragment.
 */
package com.torvoto.loveinasia.base.cloud.models

import queries.fragment.UserInfoFullFieldsFragment

class UserInfoModel(fragment: UserInfoFullFieldsFragment) {
    val objectId: String = fragment.objectId
}
