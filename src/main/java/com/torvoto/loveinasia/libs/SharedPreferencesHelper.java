/*
 * Reads and writes the saved UserInfo objectId in the app's default shared preferences, which are
 * read through Application.instance, so onCreate must have run. Each getInstance call wraps a new
 * helper around them. The getter returns null until an id is set. apply makes the value readable
 * at once and writes it to disk later.
 */
package com.torvoto.loveinasia.libs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.torvoto.loveinasia.base.Application;

public class SharedPreferencesHelper {
    private static final String USER_INFO_ID = "userInfoId";
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPreferencesHelper getInstance() {
        return new SharedPreferencesHelper(PreferenceManager.getDefaultSharedPreferences(Application.getInstance()));
    }

    public String getUserInfoId() {
        return preferences.getString(USER_INFO_ID, null);
    }

    public void setUserInfoId(String userInfoId) {
        preferences.edit().putString(USER_INFO_ID, userInfoId).apply();
    }
}
