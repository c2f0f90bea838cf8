/*
 * Sends a message, with an optional throwable, to Android's log at the level that LogType picks.
 */
package com.obterex.sdk.utils;

import android.util.Log;

/**
 * Plain terminal logging for classes outside the CGLog pipeline.
 */
public class LogUtil {
    public enum LogType {
        d,
        e,
        m
    }

    public static void terminal(LogType type, Throwable tr, String tag, String message) {
        switch (type) {
            case e:
                Log.e(tag, message, tr);
                break;
            case m:
                Log.i(tag, message, tr);
                break;
            // d logs at debug level, and m logs at info.
            default:
                Log.d(tag, message, tr);
                break;
        }
    }
}
