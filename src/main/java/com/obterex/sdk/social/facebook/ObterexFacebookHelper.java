/*
 * Wraps the Facebook SDK's login, Graph API, dialog and app-event calls behind this SDK's
 * callbacks and listeners. initialize must run before any other method, since it builds the
 * permission list, the CallbackManager and the AppEventsLogger that the rest use. Sign-in,
 * game-request and share results come back through that one CallbackManager, so they arrive only
 * when the host forwards its activity results to onActivityResult. Profile and friends reads go
 * through graph, and getFpUsersFromFbFriends chains a friends read into an account-server lookup.
 */
package com.obterex.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.RequestHelper;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook helper of the social module: sign-in, the player's profile and friends, game
 * requests, shares and app events through the Facebook SDK. Process-wide singleton; its settings
 * give app_id and read_permissions (the permissions asked at sign-in). Every answer reaches its
 * callback or listener on the main thread.
 */
public class ObterexFacebookHelper extends BaseSocialHelper {
    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("social", LOG_TAG);

    /**
     * Graph fields asked for the player's own profile; getUserData reads each of them back.
     */
    private static final String USER_FIELDS = "id,name,email,gender,picture";
    /**
     * Friend entries carry no email field.
     */
    private static final String FRIEND_FIELDS = "id,name,gender,picture";

    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();

    /**
     * Filled by initialize from read_permissions and used for every login; null until then.
     */
    private List<String> readPermissions;
    /**
     * Shared by login, askPermission and both dialog kinds; onActivityResult feeds it.
     */
    private CallbackManager callbackManager;
    private AppEventsLogger appEventsLogger;

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    /**
     * Answers getFpUsersFromFbFriends with the players (fpids) that the friends' Facebook ids are
     * bound to on the account server.
     */
    public interface onFbFriendsGetFpids {
        void onSuccess(JSONArray fpUsers);

        void onFail(ObterexError obterexError);
    }

    /**
     * A missing read_permissions or app_id throws out of initialize before the Facebook SDK is set
     * up, and helperInitialized is left unchanged.
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        Activity activity = ContextUtils.getCurrentActivity();
        JSONArray permissions = helperConfig.getJSONArray("read_permissions");
        readPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length(); i++) {
            readPermissions.add(permissions.getString(i));
        }
        // The application id is set before sdkInitialize, so the SDK starts with it.
        FacebookSdk.setApplicationId(helperConfig.getString("app_id"));
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        appEventsLogger = AppEventsLogger.newLogger(activity);
        this.helperConfig = helperConfig;
        helperInitialized = true;
        log("Facebook initialized, read permissions: " + readPermissions);
    }

    /**
     * Signs the player in with the read permissions of the settings and answers their SocialUser
     * JSON.
     */
    @Override
    public void login(final ObterexCallback callback) {
        logIn(readPermissions, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful sign-in is followed by a Graph /me read, so the callback gets the
                // profile JSON, or that read's failure, rather than the login result.
                userUpdate(callback);
            }

            @Override
            public void onCancel() {
                log("login canceled");
                // Cancel and failure both answer FacebookException; only the log tells them apart.
                callback.onError(ObterexError.FacebookException);
            }

            @Override
            public void onError(FacebookException error) {
                log("login failed: " + error.getMessage());
                callback.onError(ObterexError.FacebookException);
            }
        });
    }

    @Override
    public void userUpdate(final ObterexCallback callback) {
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser socialUser) {
                callback.onSuccess(socialUser.toJson());
            }

            @Override
            public void onError(ObterexError obterexError) {
                callback.onError(obterexError);
            }
        });
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isUserLoggedIn() {
        // Any current access token counts as signed in.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public String getPlatformName() {
        // This name is also sent as the platform param in getFpUsersFromFbFriends.
        return "facebook";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult; without it, login,
        // game-request and share callbacks get no results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // False when there is no current token; otherwise it checks the permissions held by that
        // token.
        return accessToken != null && accessToken.getPermissions().contains(permission);
    }

    /**
     * Signs in again asking for the permissions; succeeds when the player granted all of them.
     */
    public void askPermission(final List<String> permissions, final OnFacebookAskPermissionListener listener) {
        logIn(permissions, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Every requested permission must be granted: asking for email and user_friends
                // when only email is granted ends in onError.
                if (loginResult.getAccessToken().getPermissions().containsAll(permissions)) {
                    listener.onSuccess();
                } else {
                    log("permission refused: " + permissions);
                    listener.onError(ObterexError.FacebookException);
                }
            }

            @Override
            public void onCancel() {
                log("permission request canceled: " + permissions);
                listener.onError(ObterexError.FacebookException);
            }

            @Override
            public void onError(FacebookException error) {
                log("permission request failed: " + error.getMessage());
                listener.onError(ObterexError.FacebookException);
            }
        });
    }

    /**
     * The signed-in player's profile: uid, name, email (with the email permission), gender, the
     * picture's url and the access token.
     */
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        // Captured before the request, so the token put into SocialUser is the one the request was
        // made with.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        graph(accessToken, "/me", USER_FIELDS, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    log("user data failed: " + response.getError().getErrorMessage());
                    listener.onError(ObterexError.FacebookException);
                    return;
                }
                JSONObject me = response.getJSONObject();
                JSONObject picture = me.optJSONObject("picture");
                // The url sits at picture.data.url; if picture or data is missing, pic is null.
                String pic = picture == null || picture.optJSONObject("data") == null ? null
                        : picture.optJSONObject("data").optString("url", null);
                // id falls back to "" while name, email and gender fall back to null, so without
                // the email permission the email key is left out of toJson.
                listener.onSuccess(new SocialUser(me.optString("id"), pic, me.optString("name", null),
                        me.optString("email", null), me.optString("gender", null), accessToken.getToken()));
            }
        });
    }

    /**
     * The player's friends who play the game.
     */
    public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
        // Reads /me/friends with FRIEND_FIELDS and answers the data array as it comes.
        getFriends("/me/friends", listener);
    }

    /**
     * The player's friends who don't play the game yet.
     */
    public void getGameInvitableFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends("/me/invitable_friends", listener);
    }

    /**
     * The players of the game among the player's friends: the friends' Facebook ids looked up on
     * the account server, answered as [{"uid":<Facebook id>,"fpid":...}] for those bound there.
     */
    public void getFpUsersFromFbFriends(final onFbFriendsGetFpids listener) {
        getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                // Collects the Facebook ids of the friends who play; for example, two friends give
                // the uids param "111,222". With no such friends the param is an empty string and
                // the request is still sent.
                List<String> uids = new ArrayList<>();
                for (int i = 0; i < friends.length(); i++) {
                    uids.add(friends.optJSONObject(i).optString("id"));
                }
                Map<String, String> params = new HashMap<>();
                params.put("method", "platform_fpids");
                params.put("platform", getPlatformName());
                params.put("uids", TextUtils.join(",", uids));
                RequestHelper.request(params, true, new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // An answer without a users array is reported as an account-response parse
                        // failure.
                        JSONArray users = response.optJSONArray("users");
                        if (users == null) {
                            listener.onFail(ObterexError.FailedToParseAccountResponse);
                        } else {
                            listener.onSuccess(users);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        listener.onFail(error);
                    }
                });
            }

            @Override
            public void onError(ObterexError obterexError) {
                // A failed friends read ends the chain before any account-server request.
                listener.onFail(obterexError);
            }
        });
    }

    /**
     * A game request with the message to friends the player picks in the dialog.
     */
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        showGameRequest(new GameRequestContent.Builder().setMessage(message).build(), listener);
    }

    /**
     * A game request with the message to the friend with that Facebook id.
     */
    public void sendGameRequest(String message, String platformId, OnFacebookSendGameRequestListener listener) {
        // The recipient list holds only this one id.
        showGameRequest(new GameRequestContent.Builder().setMessage(message)
                .setRecipients(Arrays.asList(platformId)).build(), listener);
    }

    public void shareLink(String link, OnFacebookShareListener listener) {
        share(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build(), listener);
    }

    public void shareImage(String uri, OnFacebookShareListener listener) {
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.parse(uri)).build();
        share(new SharePhotoContent.Builder().addPhoto(photo).build(), listener);
    }

    /**
     * Shares an Open Graph story: the action on an object of objectType (its link, title,
     * description and image, plus the string attributes of extraAttributesJsonData), previewed
     * under objectType. Malformed extra attributes end in onError.
     */
    public void shareOpenGraphStory(String action, String objectType, String objectLink, String title, String description,
                                    String imageLink, String extraAttributesJsonData, OnFacebookShareListener listener) {
        ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder()
                .putString("og:type", objectType)
                .putString("og:url", objectLink)
                .putString("og:title", title)
                .putString("og:description", description)
                .putString("og:image", imageLink);
        // A null or empty string adds no extra attributes.
        if (!TextUtils.isEmpty(extraAttributesJsonData)) {
            try {
                JSONObject extra = new JSONObject(extraAttributesJsonData);
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    object.putString(key, extra.getString(key));
                }
            } catch (JSONException e) {
                log("open graph story extra attributes are malformed: " + extraAttributesJsonData);
                listener.onError(ObterexError.FacebookException);
                // Returning here means no share dialog opens and onError is the only answer.
                return;
            }
        }
        // The object goes into the action under objectType, the same name given as the preview
        // property.
        ShareOpenGraphAction graphAction = new ShareOpenGraphAction.Builder().setActionType(action)
                .putObject(objectType, object.build()).build();
        share(new ShareOpenGraphContent.Builder().setPreviewPropertyName(objectType).setAction(graphAction).build(), listener);
    }

    public void logEvent(String eventName) {
        // Uses the logger built in initialize, so it needs initialize first.
        appEventsLogger.logEvent(eventName);
    }

    /**
     * Logs the event with the parameters (each value as a string), or with none when null.
     */
    public void logEvent(String eventName, Map<String, Object> params) {
        appEventsLogger.logEvent(eventName, toBundle(params));
    }

    /**
     * Logs a purchase of value (a decimal number) in the ISO 4217 currency, with the parameters
     * as logEvent takes them.
     */
    public void logPurchase(String value, String currencyCode, Map<String, Object> params) {
        // new BigDecimal throws NumberFormatException for text such as "4,99", and
        // Currency.getInstance throws IllegalArgumentException for an unknown code; neither is
        // caught, so both reach the caller.
        appEventsLogger.logPurchase(new BigDecimal(value), Currency.getInstance(currencyCode), toBundle(params));
    }

    private void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        // Registered on every call before the login is launched, so the result of this login,
        // routed through onActivityResult, reaches this call's callback.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), permissions);
    }

    private void graph(AccessToken accessToken, String path, String fields, GraphRequest.Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        // Runs asynchronously; only the fields named in the fields parameter come back.
        new GraphRequest(accessToken, path, parameters, HttpMethod.GET, callback).executeAsync();
    }

    private void getFriends(final String path, final OnFacebookGetGameFriendsListener listener) {
        graph(AccessToken.getCurrentAccessToken(), path, FRIEND_FIELDS, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // friends is null on a Graph error or when the answer has no data array; both
                // cases give FacebookGetFriendsDataFailed.
                JSONArray friends = response.getError() == null ? response.getJSONObject().optJSONArray("data") : null;
                if (friends == null) {
                    log("friends " + path + " failed: " + response.getError());
                    listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                } else {
                    listener.onSuccess(friends);
                }
            }
        });
    }

    private void showGameRequest(GameRequestContent content, final OnFacebookSendGameRequestListener listener) {
        GameRequestDialog dialog = new GameRequestDialog(ContextUtils.getCurrentActivity());
        // The dialog's result also comes back through the shared callbackManager, so it needs
        // onActivityResult forwarded just as login does.
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Passes on the request id and the recipients' ids as the dialog reported them.
                listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                log("game request canceled");
                listener.onError(ObterexError.FacebookException);
            }

            @Override
            public void onError(FacebookException error) {
                log("game request failed: " + error.getMessage());
                listener.onError(ObterexError.FacebookException);
            }
        });
        // Shown only after the callback is registered, so the dialog's result has somewhere to go.
        dialog.show(content);
    }

    private void share(ShareContent content, final OnFacebookShareListener listener) {
        ShareDialog dialog = new ShareDialog(ContextUtils.getCurrentActivity());
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The post id is passed on as the dialog reports it.
                listener.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                log("share canceled");
                listener.onError(ObterexError.FacebookException);
            }

            @Override
            public void onError(FacebookException error) {
                log("share failed: " + error.getMessage());
                listener.onError(ObterexError.FacebookException);
            }
        });
        dialog.show(content);
    }

    /**
     * A null map gives a null Bundle, which logs the event with no parameters. Each value becomes
     * a string through String.valueOf, so 3 becomes "3" and a null value becomes "null".
     */
    private static Bundle toBundle(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            bundle.putString(param.getKey(), String.valueOf(param.getValue()));
        }
        return bundle;
    }

    /**
     * Every message of this helper goes out at debug level through mLogUtil, which is built with
     * "social".
     */
    private static void log(String message) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(message).build());
    }
}
