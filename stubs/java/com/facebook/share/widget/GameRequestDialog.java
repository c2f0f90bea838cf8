// Plain stand-in for the Facebook SDK (not served by any registry), a social service: the game
// request dialog. It sends the request from the signed-in player and answers the registered
// callback on the main thread with the id of the request it made and its recipients: those the
// content names, else the friends the player picks in the dialog, here every friend who doesn't
// play the game yet (see FacebookSdk). Without a signed-in player or a message it answers an
// error.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        final FacebookCallback<Result> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    callback.onError(new FacebookException("No player is signed in"));
                } else if (TextUtils.isEmpty(content.getMessage())) {
                    callback.onError(new FacebookException("A game request needs a message"));
                } else {
                    List<String> recipients = content.getRecipients();
                    if (recipients == null) {
                        recipients = pickedFriends();
                    }
                    String requestId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000000L));
                    callback.onSuccess(new Result(requestId, recipients));
                }
            }
        });
    }

    private static List<String> pickedFriends() {
        try {
            List<String> ids = new ArrayList<>();
            JSONArray friends = FacebookSdk.graph().getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                if (!friends.getJSONObject(i).getBoolean("installed")) {
                    ids.add(friends.getJSONObject(i).getString("id"));
                }
            }
            return ids;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
