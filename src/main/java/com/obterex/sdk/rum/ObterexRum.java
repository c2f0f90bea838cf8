/*
 * Wraps a RumStorageSmart built from the settings and feeds it events. initialize reads the app
 * identifiers and connection settings, and each traceEvent hands an event's JSON string to the
 * storage and asks it to send. The two traceServiceMonitoring overloads share serviceProperties
 * for the six request fields. The longer one adds tracing ids, start and end times and an extra
 * string, and both go out as a service_monitoring event.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * RUM module: queues each traced event's JSON in RumStorageSmart, which sends it to the log
 * server. Its own logs carry no rum type, since rum records come back here.
 */
public class ObterexRum extends BaseModule {
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);
    private static final String SERVICE_MONITORING_EVENT = "service_monitoring";

    /**
     * Built eagerly as a singleton; initialize can be called on it more than once.
     */
    private static final ObterexRum instance = new ObterexRum();

    private String appId;
    private String appVersion;
    private RumStorageSmart storage;

    public static ObterexRum getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // getString throws JSONException when any of the five keys app_id, data_version, app_tag,
        // app_key or endpoint is missing, and the exception leaves initialize before it sets
        // moduleInitialized.
        appId = config.getString("app_id");
        appVersion = config.getString("data_version");
        // A repeated initialize releases the storage it built before, then replaces it.
        if (storage != null) {
            storage.release();
        }
        storage = new RumStorageSmart(ContextUtils.getCurrentActivity(), config.getString("app_tag"),
                config.getString("app_key"), config.getString("endpoint"));
        moduleInitialized = true;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Until initialize has succeeded, events are only logged and dropped, never queued for later.
     */
    public void traceEvent(RumBaseEvent event) {
        if (!moduleInitialized) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("RUM not initialized, event dropped: " + event.eventName).build());
            return;
        }
        // The event's toString output is what gets queued and sent.
        storage.addQueue(event.toString());
        storage.sendQueueFirst();
    }

    public void traceServiceMonitoring(String requestUrl, String requestMethod, String requestIdentifier,
                                       int requestBytes, int responseCode, int responseBytes) {
        traceEvent(new RumTraceNormalEvent(SERVICE_MONITORING_EVENT, serviceProperties(requestUrl, requestMethod,
                requestIdentifier, requestBytes, responseCode, responseBytes)));
    }

    public void traceServiceMonitoring(String requestUrl, String requestMethod, String requestIdentifier,
                                       int requestBytes, int responseCode, int responseBytes,
                                       String opentracingTraceId, String opentracingSpanId, String opentracingParentId,
                                       long requestStartTime, long requestEndTime, String extra) {
        JsonObject properties = serviceProperties(requestUrl, requestMethod, requestIdentifier,
                requestBytes, responseCode, responseBytes);
        // The same six fields as the short overload, plus these; null ids or a null extra are kept
        // as JSON nulls.
        properties.addProperty("opentracing_trace_id", opentracingTraceId);
        properties.addProperty("opentracing_span_id", opentracingSpanId);
        properties.addProperty("opentracing_parent_id", opentracingParentId);
        properties.addProperty("request_start_time", requestStartTime);
        properties.addProperty("request_end_time", requestEndTime);
        properties.addProperty("extra", extra);
        traceEvent(new RumTraceNormalEvent(SERVICE_MONITORING_EVENT, properties));
    }

    /**
     * Gson's addProperty stores a null string as a JSON null, so a null URL, method or identifier
     * still appears as a key.
     */
    private static JsonObject serviceProperties(String requestUrl, String requestMethod, String identifier,
                                                int requestBytes, int responseCode, int responseBytes) {
        JsonObject properties = new JsonObject();
        properties.addProperty("request_url", requestUrl);
        properties.addProperty("request_method", requestMethod);
        properties.addProperty("request_identifier", identifier);
        properties.addProperty("request_bytes", requestBytes);
        properties.addProperty("response_code", responseCode);
        properties.addProperty("response_bytes", responseBytes);
        return properties;
    }
}
