package com.obterex.sdk.marketing.googleanalytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Google Analytics module: user properties and events go to Firebase Analytics. Its settings
 * object needs no keys.
 */
public class ObterexGoogleanalyticsHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = ObterexGoogleanalyticsHelper.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);

    private static final ObterexGoogleanalyticsHelper instance = new ObterexGoogleanalyticsHelper();

    private FirebaseAnalytics mFirebaseAnalytics;

    public static ObterexGoogleanalyticsHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextUtils.getCurrentActivity());
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("Google Analytics initialized").build());
        moduleInitialized = true;
    }

    /**
     * Sets each key of properties as a user property, its value as a string.
     */
    public void setUserPropertis(JSONObject properties) {
        if (!isReady("user properties")) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mFirebaseAnalytics.setUserProperty(key, properties.optString(key));
        }
    }

    /**
     * Logs the event with params as its parameters (whole numbers as longs, other numbers as
     * doubles, everything else as strings), or with none when params is null.
     */
    public void traceEvent(String eventName, JSONObject params) {
        if (!isReady("event " + eventName)) {
            return;
        }
        Bundle bundle = null;
        if (params != null) {
            bundle = new Bundle();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.opt(key);
                if (value instanceof Integer || value instanceof Long) {
                    bundle.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            }
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    private boolean isReady(String what) {
        if (!moduleInitialized) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Google Analytics not initialized, dropped: " + what).build());
        }
        return moduleInitialized;
    }
}
