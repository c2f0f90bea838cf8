// Plain stand-in for the Facebook SDK (not served by any registry), a sign-in and social service:
// the SDK's settings (the app id and the application context the other stand-in classes read)
// and the social graph of this player that its sign-in, Graph answers and dialogs come from: the
// stand-in's data file com/facebook/graph.json holds the player ("me"), the permissions the
// player refuses ("declines") and the player's friends ("installed" when they play the game).
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FacebookSdk {
    private static String applicationId;
    private static Context applicationContext;

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    @Deprecated
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The player's social graph, read from the stand-in's data file.
     */
    public static JSONObject graph() {
        try (InputStream in = FacebookSdk.class.getResourceAsStream("graph.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("the stand-in's graph.json can't be read", e);
        }
    }
}
