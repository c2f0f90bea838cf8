/*
 * Builds a RUM event as two Gson objects, both filled in the constructor from the current
 * activity, the current user and device helpers. attributes holds the app, event, device id,
 * timestamp, session and user; properties holds app, SDK, device, OS, IP and carrier details.
 * trace logs the event and passes it to the ObterexRum singleton, and toString nests properties
 * inside attributes and serializes the result.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class RumBaseEvent {

    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("rum",LOG_TAG);

    protected JsonObject attributes;
    protected JsonObject properties;

    public String eventName;

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();

        String userid = userInfo == null ? null : userInfo.getUid();
        String versionName = DeviceUtils.getGameVersionName(activity);
        int versionCode = DeviceUtils.getGameVersionCode(activity);
        try {
            attributes = new JsonObject();
            properties = new JsonObject();

            // Without a current activity both objects stay empty, so the event carries no fields.
            if (activity == null) return;

            attributes.addProperty("app_id", ObterexRum.getInstance().getAppId());
            attributes.addProperty("data_version", ObterexRum.getInstance().getAppVersion());
            attributes.addProperty("event", eventName);
            attributes.addProperty("rum_id", DeviceUtils.getAndroidId(activity));

            long appLiveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("rum ts :"+appLiveTime).build());
            // Uses SystemUtil.getAppLiveTime when it is positive and otherwise falls back to the
            // current epoch millis; either way the value is stored as a decimal string.
            String ts = appLiveTime >0 ? appLiveTime +"" : System.currentTimeMillis()+"";
            attributes.addProperty("ts", ts);

            // session_id and user_id are left out, not written as empty, when they are missing.
            if(!TextUtils.isEmpty(ContextUtils.getSessionId()))
                attributes.addProperty("session_id", ContextUtils.getSessionId());
            if(!TextUtils.isEmpty(userid))
                attributes.addProperty("user_id", userid);

            properties.addProperty("app_version", versionName);
            properties.addProperty("app_build_code", versionCode);
            properties.addProperty("sdk_version", ObterexSdk.getSdkVersion());
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            properties.addProperty("ip",ContextUtils.getExternalIp());
            String carrierName = SystemUtil.getCarrierName();
            if(!TextUtils.isEmpty(carrierName)){
                properties.addProperty("carrier", carrierName);
            }
        }catch (Exception e){
            // An exception leaves the objects holding whatever was added before it, and the event
            // is still usable.
            e.printStackTrace();
        }
    }

    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString()).build());
        ObterexRum.getInstance().traceEvent(this);
    }

    public JsonObject getAttributes(){
        return attributes;
    }

    public JsonObject getProperties(){
        return properties;
    }

    @Override
    public String toString() {
        try {
            // add changes attributes itself, so after the first call properties stays nested
            // inside it, and getAttributes returns it too; later calls replace the same key.
            attributes.add("properties", properties);
            return attributes.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when adding or serializing throws.
        return "";
    }
}
