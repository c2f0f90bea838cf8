/*
 * Pass-through from Unity to the RUM singleton for network request monitoring and custom events.
 * The longer traceServiceMonitoring overload adds opentracing trace, span and parent ids plus
 * start and end times, and passes null as the helper's last argument. trackEvent builds a
 * RumBaseEvent from the token alone, or a RumTraceNormalEvent when a JSON object string of
 * properties is supplied, parsed with Gson.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;

import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ObterexRumWrapper {

    private static final String LOG_TAG = ObterexRumWrapper.class.getSimpleName();


    public static void traceServiceMonitoring(String requestUrl, String requestMethod, String requestIdentifier, int requestBytes, int responseCode, int responseBytes) {
        ObterexRum.getInstance().traceServiceMonitoring(requestUrl, requestMethod, requestIdentifier, requestBytes, responseCode, responseBytes);
    }

    public static void traceServiceMonitoring(String requestUrl, String requestMethod, String requestIdentifier, int requestBytes, int responseCode, int responseBytes, String opentracingTraceId, String opentracingSpanId, String opentracingParentId, long requestStartTime, long requestEndTime) {
        ObterexRum.getInstance().traceServiceMonitoring(requestUrl, requestMethod, requestIdentifier, requestBytes, responseCode, responseBytes, opentracingTraceId, opentracingSpanId, opentracingParentId, requestStartTime, requestEndTime, null);
    }
    public static void trackEvent(String token) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + token);
        ObterexRum.getInstance().traceEvent(new RumBaseEvent(token));
    }

    /**
     * Null or empty JSON falls back to the token-only overload, which logs the token a second
     * time. Every exception is caught, so malformed text, or JSON that is not an object (for
     * example "[1]", which getAsJsonObject rejects), drops the event after printing the stack
     * trace.
     */
    public static void trackEvent(String token, String rumEventJSON) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + token);
        if (TextUtils.isEmpty(rumEventJSON)) {
            trackEvent(token);
        }
        else {
            try {
                JsonParser parser = new JsonParser();
                JsonObject properties = parser.parse(rumEventJSON).getAsJsonObject();
                ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(token, properties));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
