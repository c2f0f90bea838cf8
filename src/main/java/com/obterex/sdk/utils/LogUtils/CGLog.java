/*
 * Declares the logging contract: log categories, levels, and separate terminal and file output
 * operations.
 */
package com.obterex.sdk.utils.LogUtils;

/**
 * Log interface
 */
public interface CGLog {

    enum LogType {
        rum,
        bi,
    }

    enum LogLevel {
        v,
        d,
        w,
        e,
        m
    }

    void logToTerminal(LogParams param);

    void logToFile(LogParams param);

}
