package com.obterex.sdk.account;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account module: signs the player in (guest, email or a social platform through the Social
 * module) on the account server, binds social accounts to the player and keeps the session
 * (ObterexSession), whose outcomes it hands on to the modules and to the game's Delegate.
 */
public class ObterexAccount extends BaseModule {
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("account", LOG_TAG);

    private static final ObterexAccount instance = new ObterexAccount();

    private String serverUrl;
    private boolean enableCheckSession;
    private boolean enableSwitchToBoundAccount;
    private Delegate delegate;

    public static ObterexAccount getInstance() {
        return instance;
    }

    /**
     * Settings: endpoint (the account server's URL), and enable_check_session and
     * enable_switch_to_bound_account, both off unless set.
     */
    @Override
    public void initialize(JSONObject config) throws JSONException {
        serverUrl = config.getString("endpoint");
        enableCheckSession = config.optBoolean("enable_check_session", false);
        enableSwitchToBoundAccount = config.optBoolean("enable_switch_to_bound_account", false);
        moduleInitialized = true;
    }

    String getServerUrl() {
        return serverUrl;
    }

    /**
     * Whether openSession checks a stored session with the server.
     */
    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Whether a session whose social sign-in has expired signs in with that platform again,
     * switching to the account the platform is bound to.
     */
    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Opens the session stored on the device; the outcome reaches the delegate's onOpenSession.
     */
    public void openSession() {
        ObterexSession.getInstance().open();
    }

    /**
     * Signs in as the device's guest (Express) or with a social platform. Email accounts sign in
     * with loginWithEmail.
     */
    public void login(final ObterexAccountType accountType) {
        log("login " + accountType);
        if (accountType.getGroup().equals(ObterexAccountType.Group.Express)) {
            Map<String, String> params = new HashMap<>();
            params.put("method", "guest_login");
            params.put("device_id", DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity()));
            ObterexSession.getInstance().authenticate(accountType, params);
        } else if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            socialSignIn(accountType, "platform_login", new OnSocialSignIn() {
                @Override
                public void onSignedIn(Map<String, String> params) {
                    ObterexSession.getInstance().authenticate(accountType, params);
                }

                @Override
                public void onError(ObterexError error) {
                    onLoginError(error);
                }
            });
        } else {
            onLoginError(ObterexError.createNewError(accountType + " accounts sign in with loginWithEmail"));
        }
    }

    public void loginWithEmail(String email, String password) {
        log("login with email " + email);
        Map<String, String> params = new HashMap<>();
        params.put("method", "email_login");
        params.put("email", email);
        params.put("password", password);
        ObterexSession.getInstance().authenticate(ObterexAccountType.Email, params);
    }

    /**
     * Binds a social account to the signed-in player. One bound to another player is reported
     * through onBindAccountError, with the platform id and that player's fpid (bound_id) as extra.
     */
    public void bindAccount(final ObterexAccountType accountType) {
        log("bind " + accountType);
        if (!accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            onBindAccountError(ObterexError.createNewError(accountType + " accounts can't be bound"));
            return;
        }
        socialSignIn(accountType, "bind_platform", new OnSocialSignIn() {
            @Override
            public void onSignedIn(Map<String, String> params) {
                params.put("session_key", ObterexSession.getInstance().getSessionKey());
                ObterexSession.getInstance().authenticate(accountType, params);
            }

            @Override
            public void onError(ObterexError error) {
                onBindAccountError(error);
            }
        });
    }

    /**
     * Binds like bindAccount but answers only the callback. With isLogin set, a social account
     * bound to another player signs that player in instead of failing.
     */
    public void tryBindAccount(final ObterexAccountType accountType, final boolean isLogin, final tryBind callback) {
        log("try bind " + accountType + ", isLogin " + isLogin);
        if (!accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            callback.tryBindError(ObterexError.createNewError(accountType + " accounts can't be bound"));
            return;
        }
        socialSignIn(accountType, "bind_platform", new OnSocialSignIn() {
            @Override
            public void onSignedIn(Map<String, String> params) {
                params.put("session_key", ObterexSession.getInstance().getSessionKey());
                ObterexSession.getInstance().authenticate(accountType, params, new tryBind() {
                    @Override
                    public void tryBindSuccess(ObterexSession session) {
                        // The session told the modules the previous player logged out.
                        ContextUtils.endSession();
                        startUserSession(session.getFpid());
                        callback.tryBindSuccess(session);
                    }

                    @Override
                    public void tryBindError(ObterexError error) {
                        callback.tryBindError(error);
                    }
                }, isLogin);
            }

            @Override
            public void onError(ObterexError error) {
                callback.tryBindError(error);
            }
        });
    }

    /**
     * Signs out, of the social platform too for a social account, and wipes the stored session.
     */
    public void logout() {
        if (ObterexSession.getInstance().getAccountType() == null) {
            log("logout: no account signed in");
            return;
        }
        ObterexSession.getInstance().logout();
    }

    public void onOpenSession(boolean isActive) {
        log("session opened, active: " + isActive);
        if (isActive) {
            ObterexSession session = ObterexSession.getInstance();
            startUserSession(session.getFpid());
            if (session.getAccountType().getGroup().equals(ObterexAccountType.Group.Social)) {
                updateSocialUser(session);
            }
        }
        if (delegate != null) {
            delegate.onOpenSession(isActive);
        }
    }

    public void onLoginSuccess(ObterexSession session) {
        startUserSession(session.getFpid());
        if (delegate != null) {
            delegate.onLoginSuccess(session);
        }
    }

    public void onLoginError(ObterexError error) {
        log("login error: " + error.toJsonString());
        if (delegate != null) {
            delegate.onLoginError(error);
        }
    }

    public void onBindAccountSuccess(ObterexSession session) {
        if (delegate != null) {
            delegate.onBindAccountSuccess(session);
        }
    }

    public void onBindAccountError(ObterexError error) {
        log("bind error: " + error.toJsonString());
        if (delegate != null) {
            delegate.onBindAccountError(error);
        }
    }

    public void onLogout() {
        ObterexSdk.logUserLogout();
        ContextUtils.endSession();
        if (delegate != null) {
            delegate.onLogout();
        }
    }

    /**
     * The session's social sign-in has expired: signs in with its platform again and
     * authenticates, the outcome going to the login callbacks; a failed sign-in reports the
     * session as not opened.
     */
    public void needSocialReLogin() {
        final ObterexAccountType accountType = ObterexSession.getInstance().getAccountType();
        log("social sign-in expired, signing in again with " + accountType);
        socialSignIn(accountType, "platform_login", new OnSocialSignIn() {
            @Override
            public void onSignedIn(Map<String, String> params) {
                ObterexSession.getInstance().authenticate(accountType, params);
            }

            @Override
            public void onError(ObterexError error) {
                log("social sign-in failed: " + error.toJsonString());
                onOpenSession(false);
            }
        });
    }

    /**
     * The player's session starts: the user id and session id, the modules' onUserLogin and a
     * session_start for BI.
     */
    private void startUserSession(String fpid) {
        ContextUtils.startSession(fpid);
        ObterexSdk.logUserLogin(fpid);
        ObterexSdk.traceData("session_start", new JSONObject(), -1);
    }

    /**
     * Takes the player's current name and email from the social platform into the session.
     */
    private void updateSocialUser(final ObterexSession session) {
        ObterexSdk.callApi("Social.onSocialUserUpdate", new Class[]{String.class, ObterexCallback.class},
                session.getAccountType().getSocialType(), new ObterexCallback() {
                    @Override
                    public void onSuccess(JSONObject user) {
                        session.socialUserInfoUpdate(user);
                        session.save();
                    }

                    @Override
                    public void onError(ObterexError error) {
                        log("social user update failed: " + error.toJsonString());
                    }
                });
    }

    /**
     * Signs in with the type's helper of the Social module and gives the account server's params
     * for that account: the method, platform_id ("platform:uid"), platform_name, platform_email,
     * access_token and social_type.
     */
    private void socialSignIn(final ObterexAccountType accountType, final String method, final OnSocialSignIn listener) {
        final String socialType = accountType.getSocialType();
        if (!Boolean.TRUE.equals(ObterexSdk.callApi("Social.isHelperEnabled", new Class[]{String.class}, socialType))) {
            listener.onError(ObterexError.createNewError(accountType + " sign-in is not enabled"));
            return;
        }
        ObterexSdk.callApi("Social.onSocialLogin", new Class[]{String.class, ObterexCallback.class}, socialType, new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                Map<String, String> params = new HashMap<>();
                params.put("method", method);
                params.put("platform_id", accountType.getSocialPlatform() + ":" + user.optString("uid"));
                params.put("platform_name", user.optString("name"));
                params.put("platform_email", user.optString("email"));
                params.put("access_token", user.optString("accessToken"));
                params.put("social_type", socialType);
                listener.onSignedIn(params);
            }

            @Override
            public void onError(ObterexError error) {
                listener.onError(error);
            }
        });
    }

    private static void log(String message) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(message).build());
    }

    private interface OnSocialSignIn {
        void onSignedIn(Map<String, String> params);

        void onError(ObterexError error);
    }

    /**
     * The game's listener of the account's outcomes.
     */
    public interface Delegate {
        void onOpenSession(boolean isActive);

        void onLoginSuccess(ObterexSession session);

        void onLoginError(ObterexError error);

        void onLogout();

        void onBindAccountSuccess(ObterexSession session);

        void onBindAccountError(ObterexError error);
    }

    /**
     * The outcome of tryBindAccount.
     */
    public interface tryBind {
        void tryBindSuccess(ObterexSession session);

        void tryBindError(ObterexError error);
    }
}
