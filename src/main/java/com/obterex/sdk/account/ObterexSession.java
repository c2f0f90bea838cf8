/*
 * Keeps a single process-wide login session for the account module. The static initializer
 * restores a serialized session from local storage. open() then either trusts that cached state or
 * checks it with the server through a check_session request. The two authenticate variants send
 * login or bind requests. On success they refill the session from the response, persist it and
 * report back. If the account is already bound elsewhere, they report an error instead. The
 * session moves between Closed, Opened and Active, and isActive decides whether save writes
 * anything and whether an authenticate result counts as a login or a bind. All outcomes arrive
 * asynchronously through ObterexAccount callbacks or a tryBind callback, so callers must wait for
 * those rather than read fields right after calling.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole object is written to and read from local storage through Java serialization, including
 * state and isFromCache. Any field added here becomes part of that stored form.
 */
public class ObterexSession implements Serializable {
    private final static String LOG_TAG = "ObterexSession";
    /**
     * One logger shared by all code in this class, tagged with the "account" module and LOG_TAG.
     * It is used for both rum events and plain terminal output.
     */
    private static com.obterex.sdk.utils.LogUtils.CGLogUtil mLogUtil = new com.obterex.sdk.utils.LogUtils.CGLogUtil("account", LOG_TAG);
    /**
     * Storage key for the serialized session. save writes it, clear wipes it and the static
     * initializer reads it at class load.
     */
    private final static String KEY_SESSION = "session";
    private final static String KEY_IS_NEW_USER = "is_new";
    /**
     * Response field carrying the account creation time in seconds. The same name is reused as the
     * storage key for the derived JSON written in authenticate.
     */
    private final static String KEY_UID_CREATE_TS = "created_ts";
    /**
     * Java serialization compares this value when reading, so changing it makes sessions written
     * earlier incompatible with this class.
     */
    private static final long serialVersionUID = 7421096634182621219L;
    /**
     * True only when a restored session had both a non-empty fpid and a non-empty sessionKey.
     * clear resets it to false.
     */
    private boolean isFromCache = false;
    /**
     * Never returns null once the class is loaded, because the static block replaces a missing
     * cached session with a fresh one.
     */
    public static ObterexSession getInstance() {
        return instance;
    }
    /**
     * The shared session object. The callbacks below write to both instance and
     * ObterexSession.this, which is the same object because the only instances come from the
     * static block.
     */
    private static ObterexSession instance;

    // 类加载时从本地缓存恢复Session
    static {
        // The current activity serves as the storage context. A null result is treated as "nothing
        // stored". The deserialized object brings its stored state along, which is overwritten
        // just below.
        instance = (ObterexSession) LocalStorageUtils.readObject(ContextUtils.getCurrentActivity(), KEY_SESSION);
        if (null == instance) {
            instance = new ObterexSession();
        } else {
            // Example: a cached session with fpid "abc" but an empty sessionKey gets isFromCache
            // false and state Closed. Its cached expireOn is kept, so open() may still send it to
            // the server check.
            instance.isFromCache = !TextUtils.isEmpty(instance.fpid) && !TextUtils.isEmpty(instance.sessionKey);
            instance.state = instance.isFromCache ? State.Active : State.Closed;
        }
    }

    /**
     * Private so that only the static block creates the session.
     */
    private ObterexSession() {
    }

    /**
     * Only an Active session is persisted, so an Opened or Closed one never overwrites what is
     * stored. Callers set state to Active before calling this.
     */
    protected void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(ContextUtils.getCurrentActivity(), KEY_SESSION, this);
        }
    }

    /**
     * Wipes both the stored session and the separately stored "account_email", then resets every
     * identity field. The session ends Closed and is no longer marked as restored.
     */
    protected void clear() {
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_SESSION);
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");

        fpid = null;
        sessionKey = null;
        expireOn = 0;
        email = null;
        accountType = null;
        snsPlatform = null;
        snsId = null;
        snsName = null;
        snsAccessToken = null;
        isFromCache = false;
        state = State.Closed;
    }


    /**
     * Deactivates first so the session is already cleared when ObterexAccount handles the logout.
     */
    public void logout() {
        deactive();
        ObterexAccount.getInstance().onLogout();
    }

    public void deactive() {
        // accountType must be set before this runs, since its group is read unconditionally.
        // Social accounts also ask the social module, through the reflective callApi, to log out
        // of the third-party SDK identified by social_type.
        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {//第三方登陆,需要退出第三方
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }
        // The Opened state is immediately replaced by Closed inside clear(), so the method always
        // ends Closed.
        state = State.Opened;
        clear();
    }

    /**
     * 1.如果本地有Session,并且 expires 大于0,那么就需要check,反之,不需要check;
     * 2.如果check的时候,session过期了,就会回调Session过期,此时游戏需要根据自己的逻辑去重新登录;
     */
    protected void open() {
        // An expireOn of zero or less means no server session was ever issued. Example: a fresh
        // instance has expireOn 0, so it goes straight to Opened and reports onOpenSession(false).
        // No network call is made in that case.
        if (expireOn <= 0) {
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
        } else {
          // 如果开启了Session检测
            if (ObterexAccount.getInstance().isEnableCheckSession()) {
                // The check is asynchronous; its result reaches ObterexAccount later through
                // onOpenSession or needSocialReLogin.
                checkSessionToNet();
            } else {
                // Without the network check, the restored state is reported as is: true only when
                // the static block marked the session Active. expireOn is not compared with the
                // clock here.
                ObterexAccount.getInstance().onOpenSession(isActive());
            }
        }
    }

    //检验session接口
    private void checkSessionToNet() {
        // The request carries only the method name and the current sessionKey; the server replies
        // with the fpid it belongs to.
        Map<String, String> params = new HashMap<>();
        params.put("method", "check_session");
        params.put("session_key", sessionKey);
        RequestHelper.request(params, true, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams(ObterexSession.this.accountType != null ? ObterexSession.this.accountType.getSocialType() : null)
                        .logs("session check：" + response.toString())
                        .build());
                try {
                    // The session counts as valid only when the response echoes the same fpid as
                    // the local one. A missing or different fpid falls through to the clear branch
                    // below.
                    if (response.has("fpid") && ObterexSession.this.fpid.equals(response.getString("fpid"))) {
                        // expire_in is relative, in seconds. Example: now is 1,700,000,000 s and
                        // expire_in is 3600, giving expireOn 1,700,003,600. This new expiry is
                        // kept in memory only, since save is not called here.
                        ObterexSession.this.expireOn = System.currentTimeMillis() / 1000 + response.getLong("expire_in");
                        if (ObterexSession.this.accountType.getGroup().equals(ObterexAccountType.Group.Social)) {// 第三方登陆
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", ObterexSession.this.accountType.getSocialType());
                            // callApi returns an Object that is cast to boolean here. A social
                            // account needs both the server session and the third-party login to
                            // still be valid.
                            if ((boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle)) { //if isUserLoggedIn,回调Session 正确,并激活Session
                                ObterexSession.this.state = State.Active;
                                ObterexAccount.getInstance().onOpenSession(true);
                            } else {//反之,当第三方过期,并且开启第三方账号过期切换到绑定账号
                                // Opened means the server session is fine but the third-party
                                // login has lapsed.
                                ObterexSession.this.state = State.Opened;
                                if (ObterexAccount.getInstance().isEnableSwitchToBoundAccount()) {
                                    // In this branch onOpenSession is not called; the account
                                    // layer handles the re-login flow instead.
                                    ObterexAccount.getInstance().needSocialReLogin();
                                } else {
                                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                            .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                            .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                            .methodName("checkSessionToNet")
                                            .eTag("check_session")
                                            .eventParams(ObterexSession.this.accountType != null ? ObterexSession.this.accountType.getSocialType() : null)
                                            .logs("Social session expired")
                                            .build());
                                    ObterexAccount.getInstance().onOpenSession(false);
                                }

                            }
                        } else {
                            // Non-social accounts need only the server check to become Active.
                            ObterexSession.this.state = State.Active;
                            ObterexAccount.getInstance().onOpenSession(true);
                        }
                    } else {
                        // On an fpid mismatch, the cached session is dropped from memory and
                        // storage, and the open is reported as failed.
                        clear();
                        ObterexAccount.getInstance().onOpenSession(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is treated like an invalid session. clear() then sets
                    // the state to Closed regardless of the Opened assigned here.
                    ObterexSession.this.state = State.Opened;
                    clear();
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.e)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(error.getErrCode())
                        .logs("session check error：" + error.toJsonString())
                        .build());
                // A network error keeps the cached fields and storage intact and only drops the
                // session to Opened, so a later open() can run the check again.
                ObterexSession.this.state = State.Opened;
                ObterexAccount.getInstance().onOpenSession(false);
            }
        });
    }

    protected void authenticate(final ObterexAccountType accountType, final Map<String, String> parameters) {
        // Captured before the request so that the login-versus-bind decision reflects the state
        // when the call was made, not when the response arrives.
        final boolean oldStateIsActive = isActive();
        final String oldFpid = fpid;
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSessionKey(response))
                        .build());
                try {
                    // 1. 如果session存在,并且返回的fpid和已经保存的不一致;则为绑定到其他账号，回调绑定其他账号
                    // 2. 将fpid，session，过期时间，账号类型，邮箱,第三方的一些信息缓存起来,若有create_ts，同时缓存
                    if (oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {//第三方登陆,需要退出第三方
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            // Logs the third-party SDK out so it does not stay signed in with an
                            // identity that belongs to another account.
                            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);//账号绑定,需要退出第三方
                        }
                        // The error extra is a JSON string that may hold the requested platform_id
                        // and the fpid of the account it is already bound to.
                        JSONObject extra = new JSONObject();

                        if (parameters.containsKey("platform_id")){
                            extra.put("platform_id", parameters.get("platform_id"));
                        }
                        String boundFpid = response.getString("fpid");
                        if (!TextUtils.isEmpty(boundFpid)) {
                            extra.put("bound_id", boundFpid);
                        }
                        ObterexError bindToOtherError;
                        // Facebook, Naver and Google each have a dedicated error; every other type
                        // uses the generic one.
                        switch (accountType) {
                            case Facebook:
                                bindToOtherError = ObterexError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                bindToOtherError = ObterexError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                bindToOtherError = ObterexError.GoogleAccountBoundToOther;
                                break;
                            default:
                                bindToOtherError = ObterexError.AccountBoundToOther;
                        }
                        bindToOtherError.setExtra(extra.toString());
                        ObterexAccount.getInstance().onBindAccountError(bindToOtherError);
                    } else {// 登陆其他游戏账号
                        // Clearing first keeps fields from the previous account out of the new
                        // session. It also means the old stored session is gone even if parsing
                        // fails further down.
                        clear();
                        instance.accountType = accountType;
                        String platform = null;
                        // For social logins the platform identity comes from the request
                        // parameters, not from the response.
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) { // 第三方登陆
                            ObterexSession.this.snsPlatform = accountType.name();
                            ObterexSession.this.snsId = parameters.get("platform_id");
                            ObterexSession.this.snsName = parameters.get("platform_name");
                            ObterexSession.this.snsAccessToken = parameters.get("access_token");
                            ObterexSession.this.email = parameters.get("platform_email");
                            platform = parameters.get("social_type");
                        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                            ObterexSession.this.email = parameters.get("email");// 邮箱登陆,手动填写注册邮箱
                            platform = "email";
                        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Platform) || accountType.getGroup().equals(ObterexAccountType.Group.Express)) {
                            // 游客登陆
                            if (response.has("email") && !response.isNull("email")) {// 使用返回的邮箱登陆
                                instance.accountType = ObterexAccountType.Email;
                                ObterexSession.this.email = response.getString("email");
                                platform = "email";
                            }
                        }

                        // If fpid, session_key or session_expire_in is missing, a JSONException is
                        // thrown and the catch reports an error. By then the old session has
                        // already been cleared.
                        instance.fpid = response.getString("fpid");
                        instance.sessionKey = response.getString("session_key");
                        // expireOn is stored as absolute seconds since the epoch, computed the
                        // same way as in the session check.
                        instance.expireOn = System.currentTimeMillis() / 1000 + response.getLong("session_expire_in");
                        instance.state = State.Active;

                        //保存邮箱信息
                        if (response.has("email") && !response.isNull("email")) {
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", response.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                        }
                        // Must come after state is set to Active, because save writes nothing
                        // otherwise.
                        ObterexSession.this.save();

                        //账号创建时间
                        if (response.has(KEY_UID_CREATE_TS) && !"0".equals(response.getString(KEY_UID_CREATE_TS))) {
                            ContextUtils.getCurrentUser().update(platform, ObterexSession.this.snsId, ObterexSession.this.email, response.getString(KEY_UID_CREATE_TS));

                            JSONObject uidCreateInfoJson = new JSONObject();
                            uidCreateInfoJson.put("fpid", instance.fpid);
                            // Converts seconds to milliseconds. Example: "1600000000" is stored as
                            // 1600000000000.
                            uidCreateInfoJson.put(KEY_UID_CREATE_TS, Long.parseLong(response.getString(KEY_UID_CREATE_TS), 10)*1000L);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .logs("created_ts:" +uidCreateInfoJson.toString())
                                    .build());

                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_UID_CREATE_TS, uidCreateInfoJson.toString());
                        }
                        //upload new user
                        String newFpid = response.getString("fpid");

                        // Only an explicit is_new of true reports a new user; a missing key counts
                        // as an existing user.
                        if (response.has(KEY_IS_NEW_USER) && response.getBoolean(KEY_IS_NEW_USER)) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid" + newFpid)
                                    .build());
                            ObterexSdk.logNewUser(newFpid);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid" + newFpid)
                                    .build());
                        }

                        // No active session before the call means a fresh login. Otherwise the
                        // same fpid was returned, so the existing account's data is reported as a
                        // successful bind.
                        if (!oldStateIsActive) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("login success fpid:" + instance.fpid)
                                    .build());
                            ObterexAccount.getInstance().onLoginSuccess(instance);
                        } else {
                            ObterexAccount.getInstance().onBindAccountSuccess(instance);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                            .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .errorCode(ObterexError.FailedToParseAccountResponse.getErrCode())
                            .eventParams(accountType.getSocialType())
                            .currentState("fail")
                            .logs("onLoginError error ： "  + e.getMessage())
                            .build());
                    // Parse failures are routed to the login or bind error callback by the same
                    // rule that decides success.
                    if (!oldStateIsActive) {
                        ObterexAccount.getInstance().onLoginError(ObterexError.FailedToParseAccountResponse);
                    } else {
                        ObterexAccount.getInstance().onBindAccountError(ObterexError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("fail")
                        .logs("login error:" + error.toJsonString())
                        .build());
                if (!oldStateIsActive) {
                    ObterexAccount.getInstance().onLoginError(error);
                } else {
                    ObterexAccount.getInstance().onBindAccountError(error);
                }
            }
        });
    }

    /**
     * This variant reports every outcome only to tryBindCallback, which is called on every path,
     * so it must not be null. isLogin set to true skips the bind-conflict check.
     */
    protected void authenticate(final ObterexAccountType accountType, final Map<String, String> parameters, final ObterexAccount.tryBind tryBindCallback, final boolean isLogin) {
        final boolean oldStateIsActive = isActive();
        // May be null when no session existed; it is compared only when a session was active.
        final String oldFpid = fpid;//保存原始fpid,如果存在的话
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:" + withoutSessionKey(response))
                        .build());
                try {
                    // Unlike the first overload, this check runs only for binds (isLogin false).
                    if (!isLogin && oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {// 如果session存在,并且返回的fpid和已经保存的不一致;则为绑定到其他账号，回调绑定其他账号
                        // The third-party logout is skipped whenever a tryBind callback is
                        // supplied.
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social) && tryBindCallback == null) {//第三方登陆,需要退出第三方
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, bundle);//账号绑定,需要退出第三方
                        }
                        String platformID = null;
                        if (parameters.containsKey("platform_id")){
                            platformID = parameters.get("platform_id");
                        }
                        ObterexError bindToOtherError;
                        switch (accountType) {
                            case Facebook:
                                bindToOtherError = ObterexError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                bindToOtherError = ObterexError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                bindToOtherError = ObterexError.GoogleAccountBoundToOther;
                                break;
                            case Twitter:
                                bindToOtherError = ObterexError.AccountBoundToOther;
                                break;
                            default:
                                bindToOtherError = ObterexError.AccountBoundToOther;
                        }
                        // Here the extra is just the raw platform_id string, or null when no
                        // platform_id was sent, rather than a JSON object.
                        bindToOtherError.setExtra(platformID);
                        String boundFpid = null;
                        if (response.getString("fpid") != null) {
                            boundFpid = response.getString("fpid");
                        }
                        if (boundFpid != null) {
                            // The bound fpid is written back into the caller's parameters map,
                            // which must therefore be mutable. This lets the owner of the tryBind
                            // callback read the conflicting account id from that map.
                            parameters.put("fpid", boundFpid);
                        } else {
                            parameters.put("fpid", "");
                        }

                        tryBindCallback.tryBindError(bindToOtherError);//登陆其他账号
                    } else {
                        // Analytics are told the previous user logged out before the session is
                        // replaced.
                        ObterexSdk.logUserLogout();
                        // Wipes the stored session and email so nothing from the previous account
                        // survives, even if parsing fails further down.
                        clear();//重置缓存
                        instance.accountType = accountType;
                        String platform = null;
                        if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {//第三方登陆,需要保存第三方信息
                            ObterexSession.this.snsPlatform = accountType.name();
                            ObterexSession.this.snsId = parameters.get("platform_id");
                            ObterexSession.this.snsName = parameters.get("platform_name");
                            ObterexSession.this.snsAccessToken = parameters.get("access_token");
                            ObterexSession.this.email = parameters.get("platform_email");
                            platform = parameters.get("social_type");
                        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {//邮箱登陆
                            // 邮箱登陆,手动填写注册邮箱
                            ObterexSession.this.email = parameters.get("email");
                            platform = "email";
                        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Express)) {//快速登录
                            // 游客登陆,使用返回的邮箱登陆
                            if (response.has("email") && !response.isNull("email")) {// 使用返回的邮箱登陆
                                instance.accountType = ObterexAccountType.Email;
                                ObterexSession.this.email = response.getString("email");
                                platform = "email";
                            }
                        }

                        // A missing field throws a JSONException and the catch reports a tryBind
                        // error, with the old session already cleared.
                        instance.fpid = response.getString("fpid");
                        instance.sessionKey = response.getString("session_key");
                        instance.expireOn = System.currentTimeMillis() / 1000 + response.getLong("session_expire_in");
                        instance.state = State.Active;//修改Session状态,并保存到本地

                        //保存邮箱信息
                        if (response.has("email") && !response.isNull("email")) {
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "account_email", response.getString("email"));
                        } else {
                            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "account_email");
                        }
                        // Persists the session now that state is Active; save skips anything that
                        // is not Active.
                        ObterexSession.this.save();

                        //账号创建时间
                        if (response.has(KEY_UID_CREATE_TS) && !"0".equals(response.getString(KEY_UID_CREATE_TS))) {
                            ContextUtils.getCurrentUser().update(platform, ObterexSession.this.snsId, ObterexSession.this.email, response.getString(KEY_UID_CREATE_TS));

                            JSONObject uidCreateInfoJson = new JSONObject();
                            uidCreateInfoJson.put("fpid", instance.fpid);
                            // Seconds to milliseconds, the same conversion as in the first
                            // overload.
                            uidCreateInfoJson.put(KEY_UID_CREATE_TS, Long.parseLong(response.getString(KEY_UID_CREATE_TS), 10) * 1000L);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .logs("created_ts:" +uidCreateInfoJson.toString())
                                    .build());
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_UID_CREATE_TS, uidCreateInfoJson.toString());
                        }

                        //upload new user
                        String newFpid = response.getString("fpid");

                        // Only an explicit is_new of true triggers logNewUser.
                        if (response.has(KEY_IS_NEW_USER) && response.getBoolean(KEY_IS_NEW_USER)) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("new_user fpid :" +newFpid)
                                    .build());
                            ObterexSdk.logNewUser(newFpid);
                        } else {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-bind-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("not new_user fpid :"  + newFpid)
                                    .build());
                        }
                        // Both logins and non-conflicting binds end here. onLoginSuccess and
                        // onBindAccountSuccess are not called by this variant.
                        tryBindCallback.tryBindSuccess(instance);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                            .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("fail")
                            .errorCode(ObterexError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage())
                            .build());
                    // Parse failures and network errors both go to the tryBind error callback.
                    tryBindCallback.tryBindError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                        .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs("login error:" + error.toJsonString())
                        .build());
                tryBindCallback.tryBindError(error);
            }
        });
    }

    /**
     * Updates the stored social name and email from the user info a third-party SDK returns.
     * accountType must be set, and the changes stay in memory because save is not called.
     */
    protected void socialUserInfoUpdate( JSONObject user) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = " + user.toString())
                .build());
        try {
            // The update applies only to the current social identity. Example: if platform "fb"
            // returns uid "42", then snsId must equal "fb:42", otherwise nothing changes.
            if (!String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid")).equals(snsId)) {
                return;
            }
            // Each field is overwritten only when the user info carries it; missing keys leave the
            // old values.
            if (user.has("email")) {
                email = user.getString("email");
            }
            if (user.has("name")) {
                snsName = user.getString("name");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(com.obterex.sdk.utils.LogUtils.CGLog.LogType.rum)
                    .logLevel(com.obterex.sdk.utils.LogUtils.CGLog.LogLevel.m)
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("fail")
                    .errorCode(ObterexError.ErrorUnspecific.getErrCode())
                    .logs("Social Login error ： " + e.getMessage())
                    .build());
        }
    }

    /**
     * True only after a successful authenticate, a passing session check, or a restore of a cache
     * that had both fpid and session key.
     */
    protected boolean isActive() {
        return state.equals(State.Active);
    }

    /**
     * True for both Opened and Active.
     */
    protected boolean isOpened() {
        return !state.equals(State.Closed);
    }

    // 日志中去掉session_key
    private static String withoutSessionKey(JSONObject response) {
        try {
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("session_key");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Closed means no usable session; Opened means the session was opened or checked but is not
     * validated; Active means it is validated and eligible for saving.
     */
    private enum State {
        Closed, Opened, Active
    }

    /**
     * A freshly constructed session starts Closed.
     */
    private State state = State.Closed;

    private String fpid;
    private String sessionKey;
    /**
     * Absolute expiry in seconds since the epoch; 0 means no server session was issued.
     */
    private long expireOn;

    private String email;
    private ObterexAccountType accountType;

    private String snsPlatform;
    /**
     * Expected in "platform:id" form, as matched in socialUserInfoUpdate and split in
     * toJsonString.
     */
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    private long firstLoginMillis;

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    protected void setAccountType(ObterexAccountType type) {
        accountType = type;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    @Override
    public String toString() {
        return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
    }

    /**
     * Builds the JSON view of the session for callers outside this class. accountType must be set,
     * since its name is read unconditionally. Returns null if a value cannot be added.
     */
    public String toJsonString() {
        JSONObject result = new JSONObject();
        try {
            result.put("fpid", fpid);
            result.put("session_key", sessionKey);
            result.put("email", email);
            result.put("expire_on", expireOn);
            result.put("account_type", accountType.name());
            result.put("sns_platform", snsPlatform);
            if (snsId != null){
                // Only the part after the colon is exported. Example: "fb:42" becomes "42".
                result.put("sns_id", snsId.split(":")[1]);
            }
            result.put("sns_name", snsName);
            // The access token key is left out entirely when there is no token, instead of being
            // written as null.
            if (snsAccessToken != null){
                result.put("sns_access_token", snsAccessToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }
}
