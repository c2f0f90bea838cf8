/*
 * Passes Unity calls to the Google Analytics helper singleton after parsing JSON string arguments
 * into JSONObject. Nothing is reported back to Unity: parse failures are only logged and printed,
 * and the helper is then not called.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;

import com.obterex.sdk.marketing.googleanalytics.ObterexGoogleanalyticsHelper;
import com.obterex.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleAnalyticsWrapper {

    private static final String LOG_TAG = ObterexGoogleAnalyticsWrapper.class.getSimpleName();

    /**
     * An empty string fails to parse and is logged as "null". Malformed text is logged verbatim.
     * In both cases no user properties are set.
     */
    public static void setUserPropertis(String properties) {
        try {
            JSONObject propertiesJson = new JSONObject(properties);
            ObterexGoogleanalyticsHelper.getInstance().setUserPropertis(propertiesJson);
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "ObterexGoogleAnalytics wrapper " +
                    "setUserPropertis error: " + (TextUtils.isEmpty(properties)? "null" : properties));
            e.printStackTrace();
        }
    }

    public static void trackEvent(String eventName, String paramJSON) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("ObterexGoogleAnalytics wrapper trace event eventName = %s, paramJson = %s",
                eventName, (TextUtils.isEmpty(paramJSON)? "null" : paramJSON)));
        // Null or empty params send the event with null instead of an empty object. Malformed
        // params drop the event after logging.
        if (TextUtils.isEmpty(paramJSON)) {
            ObterexGoogleanalyticsHelper.getInstance().traceEvent(eventName, null);
        }
        else {
            try {
                JSONObject paramsJson = new JSONObject(paramJSON);
                ObterexGoogleanalyticsHelper.getInstance().traceEvent(eventName, paramsJson);
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "ObterexGoogleAnalytics wrapper " +
                        "trackEvent error: " + (TextUtils.isEmpty(paramJSON)? "null" : paramJSON));
                e.printStackTrace();
            }
        }
    }
}
