// Plain stand-in for the Facebook SDK (not served by any registry): the access token of the
// signed-in player, with the permissions granted. The current token is kept in the app's storage
// until the player signs out.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFS_NAME = "facebook_access_token";

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * The stored token, or null when no player is signed in (or the SDK is not initialized).
     */
    public static AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, prefs.getString("user_id", null), prefs.getStringSet("permissions", new HashSet<String>()));
    }

    /**
     * Stores the token as the current one; null removes it.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = prefs(FacebookSdk.getApplicationContext()).edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token)
                    .putString("user_id", accessToken.userId)
                    .putStringSet("permissions", accessToken.permissions);
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
