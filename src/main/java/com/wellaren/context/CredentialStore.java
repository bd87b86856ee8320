/*
 * Keys each value by its kind and the account's moduleId, so module 1's user name lives under
 * "userName_1" and module 2 never reads it. Writes go through apply, which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumAccountInfo;

/**
 * The forum credentials of each module's account, kept in SharedPreferences; null clears one.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumAccountInfo account) {
        // Returns null when nothing, or a null, was stored for this module.
        return preferences.getString("userName_" + account.moduleId, null);
    }

    public String getPassword(ForumAccountInfo account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setUserName(ForumAccountInfo account, String userName) {
        preferences.edit().putString("userName_" + account.moduleId, userName).apply();
    }

    public void setPassword(ForumAccountInfo account, String passwordHash) {
        preferences.edit().putString("password_" + account.moduleId, passwordHash).apply();
    }
}
