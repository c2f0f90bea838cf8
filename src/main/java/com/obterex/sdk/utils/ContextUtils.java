/*
 * Holds process-wide static state for the SDK: the game id and key, the current activity and user,
 * offline and foreground flags, and the current session id with its timestamps. initialize must
 * run first, because it creates the UserInfo that startSession, createSessionId and both
 * onUserInfoUpdate overloads dereference, and it stores the activity that later LocalStorageUtils
 * calls receive. startSession sets the uid and then builds a session id, while endSession and
 * clearSessionId drop the id so the next createSessionId makes a new one. The two signature
 * helpers hash user or request data, with md5 or with HMAC-SHA256 keyed by the game key.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * This public class handles global context variables (such as current user & current activity)
 */
public class ContextUtils implements Proguard {
    private static final String LOG_TAG = ContextUtils.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core", LOG_TAG);

    /**
     * Public and writable from outside, but initialize also sets it, and getGameId reads this same
     * field.
     */
    public static String gameId;
    private static String gameKey;
    private static Activity currentActivity;
    private static UserInfo currentUser;
    private static String externalIp;
    private static String sessionId;
    /**
     * Set only when createSessionId builds a new id; the end timestamp below is written only by
     * getSessionLength.
     */
    private static long sessionStartTs;
    private static long sessionEndTs;
    private static boolean isOffLineMode;
    private static boolean isAppInForeground;

    /**
     * Keys for values persisted through LocalStorageUtils: the game id is saved in initialize, and
     * server id, level and VIP level are saved in the onUserInfoUpdate overloads.
     */
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    private static String phantomFpid;

    public static void initialize(Activity activity, String gameId, String gameKey) {
        currentActivity = activity;
        // Each call replaces the current user with a fresh UserInfo, discarding any uid or details
        // set before.
        currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;
        LocalStorageUtils.save(activity, KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isForeground) {
        ContextUtils.isAppInForeground = isForeground;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextUtils.isOffLineMode = isOffLineMode;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        ContextUtils.currentActivity = currentActivity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextUtils.currentUser = currentUser;
    }

    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextUtils.externalIp = externalIp;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String phantomFpid) {
        ContextUtils.phantomFpid = phantomFpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    public static long getSessionLength() {
        // Reading the length also stamps the end time with now, so getSessionEndTs afterwards
        // returns the time of the last length query. Example: start 1000, now 61000 gives 60000
        // ms; with no session ever created the start is 0 and the result is the current epoch
        // millis.
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * This function should be called when a new player session starts. It sets the user id and prepares the session id.
     */
    public static void startSession(String userId) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Session started")
                .build());
        // Requires initialize to have run, otherwise currentUser is null and this throws
        // NullPointerException.
        currentUser.setUid(userId);
        // Since createSessionId returns early when an id exists, a repeated startSession keeps the
        // old id and start time unless endSession or clearSessionId ran in between.
        createSessionId();
    }

    /**
     * This function is called to create a session id for the new session, unless one already exists
     */
    public static void createSessionId() {
        if (!TextUtils.isEmpty(sessionId)) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sessionId:has exist")
                    .build());
            return;
        }

        // The offline branch is chosen only when there is no usable uid. With any non-null uid the
        // second branch runs, online or offline, and an empty uid online is padded to twelve
        // zeros. Online with a null uid, neither branch runs and sessionId stays null.
        if (isOffLineMode &&
                (currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
            // In offline mode, if user information is missing, we create session id by:
            // a-gameId-androidId-timestamp
            String gId = String.format("%6s", gameId).replace(' ', '0');
            String aId = String.format("%12s", DeviceUtils.getAndroidId(currentActivity)).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            // Example: gameId "123", Android id "abc", timestamp 1000 gives
            // "a000123000000000abc1000".
            sessionId = String.format("a%s%s%d", gId, aId, sessionStartTs);
        } else if (currentUser != null && currentUser.getUid() != null) {
            // Player session id composed of:
            // a-gameId-gameUserId-timestamp
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Session id created")
                    .build());
            String gId = String.format("%6s", gameId).replace(' ', '0');
            // Same padding as the game id, but to width 12, so uid "42" becomes "000000000042".
            String uId = String.format("%12s", currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", gId, uId, sessionStartTs);
        }
    }

    /**
     * This method is called when new update of user information found.
     *
     * @param userInfo HashMap stores information of user
     */
    @Deprecated
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        String level, _serverId, _userId, _userName, _vipLevel;
        boolean _isPaidUser;
        _serverId = userInfo.get("serverId");
        _userId = userInfo.get("gameUserId");
        _userName = userInfo.get("userName");
        level = userInfo.get("userLevel");
        _vipLevel = userInfo.get("userVipLevel");
        // True only for the exact lowercase string "true"; an absent key gives false.
        _isPaidUser = userInfo.containsKey("isPaidUser") && userInfo.get("isPaidUser").equals("true");

        // Only non-null values are persisted, yet all values, nulls included, are passed to
        // currentUser.update below.
        if (_serverId != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_SERVERID, _serverId);
        }

        if (level != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_LEVEL, level);
        }

        if (_vipLevel != null) {
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_VIPLEVEL, _vipLevel);
        }
        currentUser.update(_serverId, _userId, _userName, level, _vipLevel, _isPaidUser);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("User information updated")
                .build());
    }

    /**
     * This method is called when new update of user information found.
     */
    public static void onUserInfoUpdate(UserInfo userInfo) {
        // A null argument skips the update and the saves, but the "updated" log line below is
        // still written.
        if (userInfo != null) {
            currentUser.update(userInfo.getGameServerId(),
                    userInfo.getGameUserId(),
                    userInfo.getGameUserName(),
                    userInfo.getLevel(),
                    userInfo.getVipLevel(),
                    userInfo.isPaidUser());

            // Saves the values read back from currentUser after the update, not those in the
            // argument, and unlike the map overload it saves them even when they are null.
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_SERVERID, currentUser.getGameServerId());
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_LEVEL, currentUser.getLevel());
            LocalStorageUtils.save(currentActivity, KEY_RECENTLY_VIPLEVEL, currentUser.getVipLevel());
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("User information updated")
                .build());
    }

    /**
     * This method clears the current session id
     */
    public static void clearSessionId() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Session ID cleared")
                .build());
        sessionId = null;
    }

    /**
     * This method is called when the player session ends
     */
    public static void endSession() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Session ended")
                .build());
        // Only the external IP and the session id are reset; the start and end timestamps keep
        // their last values.
        externalIp = null;
        clearSessionId();
    }

    /**
     * This method is a helper method to calculate md5 signature of player user information
     *
     * @param serverId player server id
     * @param userId   player user id
     * @param userName player user name
     * @return generated md5 signature
     */
    public static String makeSignature(String serverId, String userId, String userName) {
        // Joins the three values with colons before hashing: ("s1", "u2", "bob") hashes
        // "s1:u2:bob", and a null part appears as "null".
        return DeviceUtils.md5(String.format("%s:%s:%s", serverId, userId, userName));
    }

    /**
     * This method is a helper method to calculate hash signature of player user information
     *
     * @return generated signature
     */
    public static String makeSignatureV3(Map<String, String> paramsMap) {
        String sig = null;
        StringBuilder sb = new StringBuilder();
        // Builds key=value pairs joined by "&" in the map's iteration order, with no encoding, so
        // the signature depends on that order: {a=1, b=2} iterated in that order gives "a=1&b=2".
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        String text = sb.toString();
        try {
            sig = DeviceUtils.encryptHmacSha256(text, getGameKey());
            // The result has the form "FP " + gameId + ":" + signature, for example "FP 123:"
            // followed by the HMAC.
            return String.format("%s%s:%s", "FP ", getGameId(), sig);
        } catch (NoSuchAlgorithmException e) {
            // Either crypto failure prints the stack trace and falls through to return null.
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }
}
