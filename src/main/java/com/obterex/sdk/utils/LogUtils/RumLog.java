/*
 * Writes log records to Android's Log and, for records of type rum, sends them as server_log
 * events through ObterexRum. All state is static and shared: the enable and whitelist flags set
 * through setLog and setInWhiteList decide what reaches the terminal, a step counter orders the
 * server messages, and a JSON map remembers which class and method pairs logToFile has written.
 */
package com.obterex.sdk.utils.LogUtils;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rum Log
 */
public class RumLog extends CGLogAdapter {

    private static volatile JSONObject logMap;
    private static AtomicInteger STEP = new AtomicInteger(0);
    private static boolean IN_WHITE_LIST;
    private static boolean enable = false;
    private static RumLog mInstance = new RumLog();
    private static String LOG_TAG = "🍺[centuryGame]🍺";
    private static String EVENT_NAME = "server_log";

    private RumLog() {
    }

    public static RumLog getInstance() {
        return mInstance;
    }

    @Override
    public void logToTerminal(LogParams params) {
        CGLog.LogLevel logLev = params.getLogLevel();
        String className = params.getClassName();
        String logs = params.getLog();
        CGLog.LogType type = params.getLogType();

        // Error-level records always pass; others need enable or the whitelist. Inside, d and m
        // still require enable, so with only the whitelist set a d record is dropped while a w
        // record prints.
        if (enable || IN_WHITE_LIST || CGLog.LogLevel.e.equals(logLev)) {
            switch (logLev) {
                case v: // -verbose
                    Log.v(getTag(className), logs);
                    break;
                case d: // -debug
                case m: // -default
                    if (enable) {
                        Log.d(getTag(className), logs);
                    }
                    break;
                case w: // -warn
                    Log.w(getTag(className), logs);
                    break;
                case e: // -error
                    Log.e(getTag(className), logs);
                    break;
            }
        }

        // Sending depends only on the log type, not on the flags above, so a rum record reaches
        // the server even when nothing is printed.
        if (CGLog.LogType.rum.equals(type)) {
            toServer(params);
        }
    }

    @Override
    public void logToFile(LogParams params) {
        if (enable) {
            String methodName = params.getMethod();
            String className = params.getClassName();
            String log = params.getLog();
            if (logMap == null) {
                logMap = new JSONObject();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("MethodName", methodName);
                json.put("class", className);

                if (!TextUtils.isEmpty(log)) {
                    json.put("params", log);
                }

                // Records are deduplicated by class and method: className Pay and methodName init
                // give key Pay-init, and a second call with that pair returns here without
                // printing.
                String key = String.format("%s-%s", className, methodName);

                if (logMap.has(key)) {
                    return;
                }
                logMap.put(key, json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after the first recording of a key, and also after a JSONException; this
            // call may send the record to the server too.
            logToTerminal(params);
        }
    }

    /**
     * Optional fields are left out when null, and the error code when 0.
     */
    private void toServer(LogParams params) {
        JsonObject msg = new JsonObject();
        msg.addProperty("config_etag", params.getTag());
        msg.addProperty("log_level", params.getLogLevel().name());
        msg.addProperty("module", params.getModule());
        msg.addProperty("call_stack_symbols", params.getClassName());
        msg.addProperty("service_name", params.getMethod());
        if (params.getEvent() != null) {
            msg.addProperty("target_user_id", params.getEvent());
        }
        if (params.getState() != null) {
            msg.addProperty("current_state", params.getState());
        }
        if (params.getErrorCode() != 0) {
            msg.addProperty("error_code", params.getErrorCode());
        }
        if (params.getLog() != null) {
            msg.addProperty("log", params.getLog());
        }
        // STEP starts at 0 and counts server sends only.
        msg.addProperty("step", STEP.getAndIncrement());

        // Printed regardless of the enable and whitelist flags.
        Log.d(LOG_TAG, "send rum:" + msg.toString());
        ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(EVENT_NAME, msg));
    }

    private String getTag(String className) {
        return String.format(LOG_TAG + "-%s", className);
    }

    public void setInWhiteList(boolean inWhiteList) {
        IN_WHITE_LIST = inWhiteList;
    }

    public void setLog(boolean seeLog) {
        // When the named package is installed, enable is forced on and seeLog is ignored.
        boolean use = SystemUtil.isAppInstall("com.diandian.bitestswitch");
        if (use) {
            enable = use;
        } else {
            enable = seeLog;
        }
    }

    // Clear the log set
    public static void clearLogSet() {
        // Dropping the map lets every class and method pair be recorded and printed once more by
        // logToFile.
        if (logMap != null) {
            logMap = null;
        }

    }

    //  Log for get the list
    public static JSONObject getLogMap() {
        return logMap;
    }
}
