// Plain stand-in for the Naver sign-in SDK (not served by any registry), an OAuth sign-in
// service: sign-in succeeds only after init with a non-empty client id; it then hands out an
// access token for the app's player account and keeps both in the app's storage until
// logoutAndDeleteToken. requestApi answers the profile of that account (resultcode "00" and
// response.id; the stand-in's account has no nickname or picture) for the token it handed out,
// and an error result code for any other token.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OAuthLogin {
    private static final String TAG = "OAuthLogin";
    private static final String PREFS_NAME = "naver_oauth_login";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        Log.i(TAG, "init for client " + clientName + " (" + clientId + ")");
    }

    /**
     * Signs the player in and answers the handler on the main thread, as the sign-in screen would
     * when it closes: refused without a client id, else with a new access token stored.
     */
    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success = !TextUtils.isEmpty(clientId);
        if (success) {
            SharedPreferences prefs = prefs(activity);
            String accountId = prefs.getString(KEY_ACCOUNT_ID, null);
            if (accountId == null) {
                accountId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000L));
            }
            prefs.edit()
                    .putString(KEY_ACCOUNT_ID, accountId)
                    .putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString())
                    .commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Answers the profile API: the stored account for the stored token, else error "024".
     */
    public String requestApi(Context context, String accessToken, String url) {
        SharedPreferences prefs = prefs(context);
        JSONObject answer = new JSONObject();
        try {
            if (TextUtils.isEmpty(accessToken) || !accessToken.equals(prefs.getString(KEY_ACCESS_TOKEN, null))) {
                answer.put("resultcode", "024");
                answer.put("message", "Authentication failed");
            } else {
                answer.put("resultcode", "00");
                answer.put("message", "success");
                answer.put("response", new JSONObject().put("id", prefs.getString(KEY_ACCOUNT_ID, null)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }

    public void logoutAndDeleteToken(Context context) {
        prefs(context).edit().remove(KEY_ACCESS_TOKEN).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
