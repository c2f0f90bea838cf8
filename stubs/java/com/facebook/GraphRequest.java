// Plain stand-in for the Facebook SDK (not served by any registry): a Graph API read, answered
// on the main thread from the stand-in's social graph (see FacebookSdk) for the current token
// only. "/me" is the player, "/me/friends" the friends who play the game and
// "/me/invitable_friends" those who don't; each person has only the asked "fields" that the graph
// knows of them (id and name when none are asked), email only with the "email" permission, and
// the friend lists are empty without "user_friends". Any other path, or a token that is not the
// current one, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError("Error validating access token"));
        }
        try {
            JSONObject graph = FacebookSdk.graph();
            if (graphPath.equals("/me")) {
                return new GraphResponse(fields(graph.getJSONObject("me"), current), null);
            }
            boolean installed = graphPath.equals("/me/friends");
            if (!installed && !graphPath.equals("/me/invitable_friends")) {
                return new GraphResponse(null, new FacebookRequestError("Unknown path components: " + graphPath));
            }
            JSONArray data = new JSONArray();
            JSONArray friends = graph.getJSONArray("friends");
            for (int i = 0; i < friends.length() && current.getPermissions().contains("user_friends"); i++) {
                JSONObject friend = friends.getJSONObject(i);
                if (friend.getBoolean("installed") == installed) {
                    data.put(fields(friend, current));
                }
            }
            return new GraphResponse(new JSONObject().put("data", data), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject fields(JSONObject person, AccessToken token) throws JSONException {
        JSONObject answer = new JSONObject();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            field = field.trim();
            if (person.has(field) && (!field.equals("email") || token.getPermissions().contains("email"))) {
                answer.put(field, person.get(field));
            }
        }
        return answer;
    }
}
