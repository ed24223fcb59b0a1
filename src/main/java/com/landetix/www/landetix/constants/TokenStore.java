package com.landetix.www.landetix.constants;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the FCM token that MyFirebaseMessagingService receives.
 */
public class TokenStore {
    private SharedPreferences prefs;

    public TokenStore(Context context) {
        prefs = context.getSharedPreferences("TokenStore", Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        prefs.edit().putString("FcmToken", token).apply();
    }

    /**
     * Empty until a token has been saved.
     */
    public String getToken() {
        return prefs.getString("FcmToken", "");
    }
}
