/*
 * Static bridge that Unity scripts call to drive the Facebook helper singleton. Each call passes
 * its arguments to ObterexFacebookHelper along with a listener. The listener reports back through
 * UnityPlayer.UnitySendMessage to the object named in the shared static gameObject, using one
 * Unity method name per outcome and a JSON string as the payload. Callbacks read gameObject when
 * they fire, so setGameObject decides where both pending and later results go. The two friend
 * lists are reshaped on a worker thread and posted back through the current activity's main
 * looper. The logging methods turn a JSON object string into a map of string values before passing
 * it on.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexFacebookWrapper {

    /**
     * Name of the Unity GameObject that receives every callback message. It is read at callback
     * time, so changing it also redirects the results of requests that are still in flight.
     */
    private static String gameObject;

    public static void setGameObject(String name) {
        ObterexFacebookWrapper.gameObject = name;
    }

    /**
     * Synchronous, unlike the other calls here: the answer is returned to the caller directly and
     * no Unity message is sent.
     */
    public static boolean hasPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "hasPermission:" + permission);
        return ObterexFacebookHelper.getInstance().hasPermission(permission);
    }

    /**
     * The result arrives asynchronously. Success sends OnFacebookAskPermissionSuccess with
     * {"permission": p}. Failure sends OnFacebookAskPermissionFail, whose errMsg field holds the
     * error's own JSON as an escaped string value rather than as a nested object.
     */
    public static void askPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "askPermission:" + permission);
        // The requested permission is echoed back in both the success and the failure payload.
        // One permission per call, wrapped in a single-element list.
        ObterexFacebookHelper.getInstance().askPermission(Arrays.asList(permission), new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("permission", permission);
                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPermissionSuccess", obj.toString());
                } catch (JSONException e) {
                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPermissionFail", ObterexError.FacebookException.toJsonString());
                }
            }

            @Override
            public void onError(ObterexError obterexError) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("permission", permission);
                    obj.put("errMsg", obterexError.toJsonString());
                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPermissionFail", obj.toString());
                } catch (JSONException e) {
                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPermissionFail", ObterexError.FacebookException.toJsonString());
                }
            }
        });
    }

    /**
     * Success sends the user as produced by SocialUser.toJson. Errors send the ObterexError JSON
     * on a separate method name.
     */
    public static void getUserData() {
        ObterexFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser socialUser) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataSuccess", socialUser.toJson().toString());
            }

            @Override
            public void onError(ObterexError obterexError) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataError", obterexError.toJsonString());
            }
        });
    }

    /**
     * On success, each friend is reduced to id, name, pic and optional gender before being sent as
     * one JSON array. The reshaping runs on a new thread, and the Unity message is posted back to
     * the main thread.
     */
    public static void getGameFriends() {
        ObterexFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {
                // The handler is bound to the main looper of whatever activity is current when the
                // callback fires, so all three outcomes below reach Unity from the main thread.
                Activity activity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(activity.getMainLooper());
                Thread thread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // An empty friend list is reported as FacebookGetFriendsDataFailed on the
                        // error method, not as an empty array.
                        if (friends.length() > 0) {
                            // A single entry missing id, name or the picture URL aborts the whole
                            // list. One error message is sent, and no partial array.
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject friend = friends.optJSONObject(i);
                                    // Reads "picture" with getString, which returns a nested
                                    // object as its JSON text, then re-parses that text twice. For
                                    // example, {"picture":{"data":{"url":"u"}}} yields pic "u".
                                    String pictureJsonString = friend.getString("picture");
                                    String pictureDataJsonString = new JSONObject(pictureJsonString).getString("data");
                                    String url = new JSONObject(pictureDataJsonString).getString("url");

                                    Map<String, String> userDataMap = new HashMap<String, String>();
                                    userDataMap.put("id", friend.getString("id"));
                                    userDataMap.put("name", friend.getString("name"));
                                    userDataMap.put("pic", url);
                                    // Gender is optional: the key is left out rather than sent
                                    // empty, so receivers must handle entries with and without it.
                                    if (friend.has("gender")) {
                                        userDataMap.put("gender", friend.getString("gender"));
                                    }
                                    // The map holds only strings, so every field reaches Unity as
                                    // a JSON string.
                                    friendsJsonArray.put(new JSONObject(userDataMap));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                });
                thread.start();


            }

            @Override
            public void onError(ObterexError obterexError) {
                // Helper errors are forwarded at once on the callback's own thread, without the
                // worker or handler used on the success path.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", obterexError.toJsonString());
            }
        });
    }

    /**
     * The helper's array is logged and then forwarded unchanged on OnFacebookGetGameFriendsFpid.
     * Failures go to OnFacebookGetGameFriendsFpidError.
     */
    public static void getFpUsersByFBFriends(){
        ObterexFacebookHelper.getInstance().getFpUsersFromFbFriends(new ObterexFacebookHelper.onFbFriendsGetFpids() {
            @Override
            public void onSuccess(JSONArray fpUsers) {
                LogUtil.terminal(LogUtil.LogType.d, null, "OnFacebookGetGameFriendsFpid", "fpuser:" + fpUsers.toString());
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsFpid", fpUsers.toString());
            }

            @Override
            public void onFail(ObterexError obterexError) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsFpidError", obterexError.toJsonString());
            }
        });
    }

    /**
     * Reshapes entries exactly as getGameFriends does, but reports on the
     * OnFacebookGetGameInvitableFriends method names and prints the stack trace when parsing
     * fails.
     */
    public static void getGameInvitableFriends() {
        ObterexFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {
                Activity activity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(activity.getMainLooper());
                Thread thread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject friend = friends.optJSONObject(i);
                                    String pictureJsonString = friend.getString("picture");
                                    String pictureDataJsonString = new JSONObject(pictureJsonString).getString("data");
                                    String url = new JSONObject(pictureDataJsonString).getString("url");

                                    Map<String, String> userDataMap = new HashMap<String, String>();
                                    userDataMap.put("id", friend.getString("id"));
                                    userDataMap.put("name", friend.getString("name"));
                                    userDataMap.put("pic", url);
                                    if (friend.has("gender")) {
                                        userDataMap.put("gender", friend.getString("gender"));
                                    }
                                    friendsJsonArray.put(new JSONObject(userDataMap));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else  {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", error.toJsonString());
            }
        });
    }

    public static void sendGameRequest(String dialogMessage) {
        ObterexFacebookHelper.getInstance().sendGameRequest(dialogMessage, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> platformIds) {
                // The payload is built by string concatenation, and only platformIds passes
                // through JSONArray. For example, request "123" sent to ids a and b gives
                // {"request_id": "123","platform_ids":["a","b"]}.
                String jsonString = "{\"request_id\": \"" + requestId + "\"," + "\"platform_ids\":" + new JSONArray(platformIds).toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", jsonString);
            }

            @Override
            public void onError(ObterexError obterexError) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", obterexError.toJsonString());
            }
        });
    }

    /**
     * Same result handling and Unity method names as sendGameRequest, but the helper is given a
     * single target platform id.
     */
    public static void sendGameRequestWithPlatformId(String dialogMessage, String platformId) {
        ObterexFacebookHelper.getInstance().sendGameRequest(dialogMessage, platformId, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> platformIds) {
                String jsonString = "{\"request_id\": \"" + requestId + "\"," + "\"platform_ids\":" + new JSONArray(platformIds).toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", jsonString);
            }

            @Override
            public void onError(ObterexError obterexError) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", obterexError.toJsonString());
            }
        });
    }

    /**
     * shareLink and shareImage use the same static shareListener. Both therefore report on
     * OnFacebookShareSuccess and OnFacebookShareError, and the message alone does not say which
     * share finished.
     */
    public static void shareLink(String link) {
        ObterexFacebookHelper.getInstance().shareLink(link, shareListener);
    }

    public static void shareImage(String uri) {
        ObterexFacebookHelper.getInstance().shareImage(uri, shareListener);
    }

    /**
     * Uses its own listener and method names, separate from shareListener. extraAttributesJsonData
     * is passed to the helper as unparsed text.
     */
    @Deprecated
    public static void shareOpenGraphStory(String action, String objectType, String objectLink, String title, String description, String imageLink, String extraAttributesJsonData) {
        ObterexFacebookHelper.getInstance().shareOpenGraphStory(action, objectType, objectLink, title, description, imageLink, extraAttributesJsonData, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String jsonString = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareSuccess", jsonString);
            }

            @Override
            public void onError(ObterexError obterexError) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareError", obterexError.toJsonString());
            }
        });
    }

    public static void logEvent(String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, "ObterexFacebookWrapper", "" + eventName);
        ObterexFacebookHelper.getInstance().logEvent(eventName);
    }

    /**
     * Empty or null paramJSON logs the event with null params. Otherwise each top-level value is
     * coerced with getString, so {"level":3} becomes level mapped to "3", and nested objects
     * become their JSON text. Malformed JSON drops the event after printing the stack trace.
     */
    public static void logEvent(String eventName,String paramJSON) {
        LogUtil.terminal(LogUtil.LogType.d, null, "ObterexFacebookWrapper", "eventname:" + eventName +"paramJSON:" +paramJSON);
        if (TextUtils.isEmpty(paramJSON)) {
            ObterexFacebookHelper.getInstance().logEvent(eventName, null);
        }
        else {
            Map<String, Object> eventParams = new HashMap<String, Object>();
            try {
                JSONObject jsonParam = new JSONObject(paramJSON);
                Iterator<String> paramIterator = jsonParam.keys();
                while (paramIterator.hasNext()) {
                    String key = paramIterator.next();
                    eventParams.put(key, jsonParam.getString(key));
                }

                ObterexFacebookHelper.getInstance().logEvent(eventName,eventParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * value and currencyCode pass through as strings. additionalParams follows the same rules as
     * logEvent's paramJSON.
     */
    public static void logPurchase(String value,String currencyCode,String additionalParams){
        if (TextUtils.isEmpty(additionalParams)) {
            ObterexFacebookHelper.getInstance().logPurchase(value,currencyCode,null);
        }
        else {
            Map<String, Object> eventParams = new HashMap<String, Object>();
            try {
                JSONObject jsonParam = new JSONObject(additionalParams);
                Iterator<String> paramIterator = jsonParam.keys();
                while (paramIterator.hasNext()) {
                    String key = paramIterator.next();
                    eventParams.put(key, jsonParam.getString(key));
                }

                ObterexFacebookHelper.getInstance().logPurchase(value,currencyCode,eventParams);
            } catch (JSONException e) {
                // Malformed additionalParams drops the purchase log entirely.
                e.printStackTrace();
            }
        }
    }





    /**
     * A single instance created when the class loads. Its payload is built by concatenation: post
     * id "p1" gives {"post_id": "p1"}.
     */
    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {
        @Override
        public void onSuccess(String postId) {
            String jsonString = "{\"post_id\": \"" + postId + "\"}";
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", jsonString);
        }

        @Override
        public void onError(ObterexError obterexError) {
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", obterexError.toJsonString());
        }
    };

}
