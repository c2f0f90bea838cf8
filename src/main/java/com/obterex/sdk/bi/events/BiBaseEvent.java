package com.obterex.sdk.bi.events;

import android.text.TextUtils;

import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.google.gson.JsonObject;

/**
 * A BI event: its name and tag, and the JSON sent to the log server, with the app tag, data
 * version, event name, ts, user_id, session_id and a "properties" object.
 */
public class BiBaseEvent {

    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);

    protected JsonObject attributes;
    protected JsonObject properties;

    public String eventName;
    protected EventTag eventTag;

    /**
     * ts is the wall-clock time of creation in milliseconds. user_id and session_id are omitted
     * when empty, so events traced before login carry no user.
     */
    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        attributes = new JsonObject();
        properties = new JsonObject();

        UserInfo userInfo = ContextUtils.getCurrentUser();
        String userId = userInfo == null ? null : userInfo.getUid();
        attributes.addProperty("app_tag", BiEventQueue.getAppTag());
        attributes.addProperty("data_version", BiEventQueue.getDataVersion());
        attributes.addProperty("event", eventName);
        attributes.addProperty("ts", System.currentTimeMillis());
        if (!TextUtils.isEmpty(userId))
            attributes.addProperty("user_id", userId);
        if (!TextUtils.isEmpty(ContextUtils.getSessionId()))
            attributes.addProperty("session_id", ContextUtils.getSessionId());
    }

    /**
     * The purchase's properties that the payment events share.
     */
    protected void addPurchaseProperties(String realAmount, String realCurrency, String appStore, String productName,
                                         String productType, String productId, String purchaseType,
                                         String virtualCurrency, String level, String vipLevel) {
        properties.addProperty("real_amount", realAmount);
        properties.addProperty("real_currency", realCurrency);
        properties.addProperty("app_store", appStore);
        properties.addProperty("product_name", productName);
        properties.addProperty("product_type", productType);
        properties.addProperty("product_id", productId);
        properties.addProperty("purchase_type", purchaseType);
        properties.addProperty("virtual_currency", virtualCurrency);
        properties.addProperty("level", level);
        properties.addProperty("vip_level", vipLevel);
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BI Trace event: " + eventName + " properties = " + properties.toString()).build());
        ObterexBi.getInstance().traceEvent(this);
    }

    /**
     * The event's JSON. attributes is left as it is: the properties go into a copy.
     */
    @Override
    public String toString() {
        JsonObject json = attributes.deepCopy();
        json.add("properties", properties);
        return json.toString();
    }
}
