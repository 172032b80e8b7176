/*
 * Wraps the private "SaveLoginInfo" preferences file so the saved auto-login token can be removed.
 */
package com.selravan.game.sdk.auth.entity;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserInfo {

    public static final String PREF_NAME = "SaveLoginInfo";
    public static final String PREF_KEY_AUTO_LOGIN_TOKEN = "autoLoginToken";

    private final SharedPreferences pref;

    public UserInfo(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void clearAutoLoginToken() {
        // apply updates memory at once but writes to disk in the background, so the token may
        // still be on disk when this returns.
        pref.edit().remove(PREF_KEY_AUTO_LOGIN_TOKEN).apply();
    }
}
