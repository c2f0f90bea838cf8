package com.obterex.sdk.social;

import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's profile on a social platform, as a helper read it after sign-in.
 */
public class SocialUser {
    private static final String LOG_TAG = SocialUser.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("social", LOG_TAG);

    private final String uid;
    private final String pic;
    private final String name;
    private final String email;
    private final String gender;
    private final String accessToken;

    public SocialUser(String uid, String pic, String name, String email, String gender, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.accessToken = accessToken;
    }

    /**
     * The profile as JSON under the keys uid, pic, name, email, gender and accessToken; a null
     * value leaves its key out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("pic", pic);
            json.put("name", name);
            json.put("email", email);
            json.put("gender", gender);
            json.put("accessToken", accessToken);
        } catch (JSONException e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("toJson failed: " + e).build());
        }
        return json;
    }
}
