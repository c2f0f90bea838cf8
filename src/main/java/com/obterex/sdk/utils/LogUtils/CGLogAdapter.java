package com.obterex.sdk.utils.LogUtils;

/**
 * Log Adapter
 */
public abstract class CGLogAdapter implements CGLog {
    /**
     * LogToTerminal
     *
     * @param param log params
     */
    public void logToTerminal(LogParams param) {
        //  no interface to be implemented
    }

    /**
     * LogToFile
     *
     * @param param log params
     */
    public void logToFile(LogParams param) {
        // no interface to be implemented
    }
}
