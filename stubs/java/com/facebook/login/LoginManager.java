// Plain stand-in for the Facebook SDK (not served by any registry), a sign-in service: a sign-in
// answers the registered callback on the main thread. It fails without an app id and is canceled
// when its Activity is finishing (the sign-in screen closes with it); otherwise the player
// grants every permission asked except those the player refuses (see FacebookSdk), on top of
// those granted before, and a new access token is stored as the current one until logOut.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(FacebookSdk.getApplicationId())) {
                    callback.onError(new FacebookException("No app id is set"));
                } else if (activity.isFinishing()) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(signIn(permissions)));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static AccessToken signIn(Collection<String> permissions) {
        try {
            JSONObject graph = FacebookSdk.graph();
            Set<String> granted = new HashSet<>(permissions);
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null) {
                granted.addAll(current.getPermissions());
            }
            JSONArray declines = graph.getJSONArray("declines");
            for (int i = 0; i < declines.length(); i++) {
                granted.remove(declines.getString(i));
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), graph.getJSONObject("me").getString("id"), granted);
            AccessToken.setCurrentAccessToken(token);
            return token;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
