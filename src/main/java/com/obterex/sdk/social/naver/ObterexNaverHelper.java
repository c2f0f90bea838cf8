/*
 * Wraps the Naver OAuth login library and the Glink forum library behind the SDK's social helper
 * contract. initialize reads client credentials from a JSON config and sets up the shared
 * OAuthLogin instance once. When a "forum" object is present, it also configures Glink and
 * forwards Glink's events to an optional Delegate. login opens the OAuth screen, and on success
 * its handler runs RequestApiTask, which fetches the user profile off the main thread and reports
 * either a SocialUser JSON or an error through the stored callback. initialize must run before
 * login, userUpdate, logout or isUserLoggedIn, because they all use mOAuthLoginInstance and
 * mContext.
 */
package com.obterex.sdk.social.naver;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.naver.glink.android.sdk.Glink;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexNaverHelper extends BaseSocialHelper {
    private static final String LOG_TAG = "ObterexNaverHelper";
    private String oauthClientId;
    private String oauthClientSecret;
    private String oauthClientName;
    /**
     * Activity captured in initialize; login casts it to Activity, and every Glink call and token
     * lookup uses it.
     */
    private Context mContext;
    /**
     * Holds the callback from the latest login or userUpdate call, so a later call redirects the
     * result of a task that is still running.
     */
    private ObterexCallback mCallback;
    private SocialUser user;
    private static OAuthLogin mOAuthLoginInstance;
    /**
     * Becomes true only once Glink.init has returned without throwing; every forum entry point
     * checks it before calling Glink.
     */
    private boolean isNaverForumInited = false;
    private Delegate delegate;
    private String mFpid = null;
    private static final ObterexNaverHelper instance = new ObterexNaverHelper();

    public static ObterexNaverHelper getInstance() {
        return instance;
    }

    public void setForumDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Captured before initLogin and initNaverForum run, because Glink.init receives mContext.
        mContext = ContextUtils.getCurrentActivity();
        initLogin(helperConfig);
        if (helperConfig.has("forum")) {
            initNaverForum(helperConfig.getJSONObject("forum"));
        }
    }

    /**
     * getString throws JSONException for any missing key, and that exception leaves initialize
     * before the forum setup runs.
     */
    private void initLogin(JSONObject helperConfig) throws JSONException {
        oauthClientId = helperConfig.getString("client_id");
        oauthClientSecret = helperConfig.getString("client_secret");
        oauthClientName = helperConfig.getString("client_name");
        mOAuthLoginInstance = OAuthLogin.getInstance();
        this.helperConfig = helperConfig;

        // A repeated call still overwrites the credential fields and helperConfig but skips
        // OAuthLogin.init, so the library keeps the credentials from the first call.
        if (isHelperInitialized()) {
            return;
        }
        helperInitialized = true;
        mOAuthLoginInstance.init(ContextUtils.getCurrentActivity(), oauthClientId, oauthClientSecret, oauthClientName);

    }

    private void initNaverForum(JSONObject forumConfig) {
        try {
            // Glink.init reuses the login client id and secret, so initLogin must already have
            // run. A non-numeric cafeid makes Integer.valueOf throw NumberFormatException, which
            // the JSONException catch below does not handle.
            String cafeid = forumConfig.getString("cafeid");
            Glink.init(mContext, oauthClientId, oauthClientSecret, Integer.valueOf(cafeid));
            isNaverForumInited = true;
            // Video recording defaults to on when the key is absent; the key is read with the
            // spelling "enbleVideoRecord" exactly.
            boolean enableVideoRecord = true;
            if(forumConfig.has("enbleVideoRecord")){
                enableVideoRecord = forumConfig.getBoolean("enbleVideoRecord");
            }
            Glink.setUseVideoRecord(mContext,enableVideoRecord);

            boolean enableUseScreenshot = true;
            // The config key is read with the spelling "enbleUseScreenshot" exactly.
            if(forumConfig.has("enbleUseScreenshot")){
                enableUseScreenshot = forumConfig.getBoolean("enbleUseScreenshot");
            }
            Glink.setUseScreenshot(mContext,enableUseScreenshot);

            // Each listener below logs the event and forwards it to delegate. The field is read
            // when the event fires, so setForumDelegate may be called after initialize.
            Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
                @Override
                public void onSdkStarted() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum home show"); // forum sdk activity가 실행되었을 때
                    if (delegate != null) {
                        delegate.onForumSDKShow();
                    }
                }
            });

            Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
                @Override
                public void onSdkStopped() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum home hide");
                    if (delegate != null) {
                        delegate.onForumSDKDismiss();
                    }
                }
            });

            Glink.setOnClickAppSchemeBannerListener(new Glink.OnClickAppSchemeBannerListener() {
                @Override
                public void onClickAppSchemeBanner(String scheme) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onClickAppSchemeBanner");
                    if (delegate != null) {
                        delegate.onForumClickAppSchemeBanner(scheme);
                    }
                }
            });

            Glink.setOnJoinedListener(new Glink.OnJoinedListener() {
                @Override
                public void onJoined() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumJoined");
                    if (delegate != null) {
                        delegate.onForumJoined();
                    }
                }
            });

            Glink.setOnPostedArticleListener(new Glink.OnPostedArticleListener() {
                @Override
                public void onPostedArticle(int menuId, int imageCount, int videoCount) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumJoined");
                    if (delegate != null) {
                        delegate.onForumPostedArticle(menuId, imageCount, videoCount);
                    }
                }
            });

            Glink.setOnPostedCommentListener(new Glink.OnPostedCommentListener() {
                @Override
                public void onPostedComment(int articleId) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumJoined");
                    if (delegate != null) {
                        delegate.onForumPostedComment(articleId);
                    }
                }
            });

            Glink.setOnVotedListener(new Glink.OnVotedListener() {
                @Override
                public void onVoted(int articleId) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumJoined");
                    if (delegate != null) {
                        delegate.onForumVoted(articleId);
                    }
                }
            });

            Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener() {
                @Override
                public void onScreenshotClick() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumScreenShot");
                    if (delegate != null) {
                        delegate.onForumScreenShot();
                    }
                }
            });

            Glink.setOnRecordFinishListener(new Glink.OnRecordFinishListener() {
                @Override
                public void onRecordFinished(String uri) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum onForumvideo");
                    if (delegate != null) {
                        delegate.onForumVideo(uri);
                    }
                }
            });
        } catch (JSONException e) {
            // If cafeid is missing, the flag stays false. If a boolean flag fails to parse, the
            // flag is already true but the listeners after that point are never registered.
            e.printStackTrace();
        }
    }


    public void startNaverForum() {
        if (!isNaverForumInited) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum sdk inite fail");
            return;
        }
        // Without successful forum init this only logs and returns, so the caller gets no error
        // signal.
        Glink.startHome(mContext);
    }

    public void publishForum() {
        if (!isNaverForumInited) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum sdk uninit or init fail,check config");
            return;
        }
        Glink.startWrite(mContext);
    }

    public void publishForumWithImage(String imagePath) {
        if (!isNaverForumInited) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum sdk uninit or init fail,check config");
            return;
        }
        // A null or empty path falls back to the plain write screen without an attachment;
        // publishForumWithVideo follows the same rule.
        if (TextUtils.isEmpty(imagePath)) {
            Glink.startWrite(mContext);
        } else {
            Glink.startImageWrite(mContext, imagePath);
        }
    }

    public void publishForumWithVideo(String videoPath) {
        if (!isNaverForumInited) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum sdk uninit or init fail,check config");
            return;
        }
        if (TextUtils.isEmpty(videoPath)) {
            Glink.startWrite(mContext);
        } else {
            Glink.startVideoWrite(mContext, videoPath);
        }
    }

    @Override
    public void login(ObterexCallback callback) {
        // Rejected early because the login handler and RequestApiTask call mCallback without
        // checking it for null.
        if (callback == null) {
            throw new IllegalArgumentException("[ddsdk] login callback is null error");
        }
        mCallback = callback;
        // The outcome arrives in mOAuthLoginHandler, which either starts the profile request or
        // reports a cancellation.
        mOAuthLoginInstance.startOauthLoginActivity((Activity) mContext, mOAuthLoginHandler);
    }

    @Override
    public void userUpdate(ObterexCallback callback) {
        // Unlike login there is no null check here, so a null callback fails only when the task
        // finishes.
        mCallback = callback;
        new RequestApiTask().execute();
    }

    @Override
    public void logout() {
        // Token deletion runs on a background thread and reports nothing back; isUserLoggedIn may
        // still return true until it finishes.
        new DeleteTokenTask().execute();
    }

    @Override
    public boolean isUserLoggedIn() {
        // Judged only by a non-empty locally stored access token; the token is not validated
        // against the server.
        return !TextUtils.isEmpty(mOAuthLoginInstance.getAccessToken(mContext));
    }

    @Override
    public void onUserLogin(String fpid) {
        // The id is stored even when the forum is not ready, but it is not sent to Glink again
        // later.
        mFpid = fpid;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "facebook onUserLogin: " + mFpid);
        if (isNaverForumInited) {
            Glink.syncGameUserId(mContext, mFpid);
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[obterex]:naver forum sdk uninit or init fail,check config");
        }

    }

    @Override
    public String getPlatformName() {
        return "naver";
    }

    /**
     * Field initializer, so the handler exists before any login call passes it to the OAuth
     * activity.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                new RequestApiTask().execute();
            } else {
                // Any unsuccessful OAuth result, including a user cancel, is reported as
                // NaverLoginCannel.
                mCallback.onError(ObterexError.NaverLoginCannel);
            }
        }
    };

    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread because requestApi performs a blocking HTTP call with the
            // current access token.
            String url = "https://openapi.naver.com/v1/nid/me";
            String accessToken = mOAuthLoginInstance.getAccessToken(mContext);
            return mOAuthLoginInstance.requestApi(mContext, accessToken, url);
        }

        @Override
        protected void onPostExecute(String content) {
            // Logs the full profile response body, including the user's id, under the tag "suiyi".
            LogUtil.terminal(LogUtil.LogType.d, null, "suiyi", "naver content:" + content);
            try {
                JSONObject json = new JSONObject(content);
                // Only a resultcode of "00" counts as success; any other code becomes
                // NaverLoginFail.
                if (json.getString("resultcode").equals("00")) {
                    JSONObject profile = json.getJSONObject("response");
                    // id is required and a missing one throws into the catch below, while nickname
                    // and profile_image are optional.
                    String id = profile.getString("id");
                    String nickname = null;
                    if (profile.has("nickname")) {
                        nickname = profile.getString("nickname");
                    }
                    String picture = null;
                    if (profile.has("profile_image")) {
                        picture = profile.getString("profile_image");
                    }
                    // A missing or empty picture or nickname becomes "". The two following fields
                    // are always "", and the token is read again from OAuthLogin.
                    user = new SocialUser(id, TextUtils.isEmpty(picture) ? "" : picture,
                            TextUtils.isEmpty(nickname) ? "" : nickname, "", "",
                            mOAuthLoginInstance.getAccessToken(mContext));
                    // onPostExecute runs on the main thread, so the callback receives the result
                    // there.
                    mCallback.onSuccess(user.toJson());
                } else {
                    mCallback.onError(ObterexError.NaverLoginFail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed body or missing required field gets the same error as a non-success
                // resultcode.
                mCallback.onError(ObterexError.NaverLoginFail);
            }
        }
    }

    private class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void v) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread because removing the token also contacts the server.
            mOAuthLoginInstance.logoutAndDeleteToken(mContext);
            return null;
        }
    }

    /**
     * Each method matches one Glink listener registered in initNaverForum, and is called only when
     * a delegate has been set.
     */
    public interface Delegate {
        void onForumSDKShow();

        void onForumSDKDismiss();

        void onForumClickAppSchemeBanner(String scheme);

        void onForumJoined();

        void onForumPostedArticle(int menuId, int imageCount, int videoCount);

        void onForumPostedComment(int articleId);

        void onForumVoted(int articleId);

        void onForumScreenShot();

        void onForumVideo(String uri);
    }
}
