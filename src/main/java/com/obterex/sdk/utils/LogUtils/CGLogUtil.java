/*
 * Per-module, per-class front end that fills log parameters with its module and class name and
 * forwards them to the shared RumLog obtained from RumFactory.
 */
package com.obterex.sdk.utils.LogUtils;

/**
 * Log Util
 */
public class CGLogUtil {

    private String module;
    private String classname;
    private LogParams.Builder mBuilder;
    private CGLog currentLog;

    public CGLogUtil(String module, String classname) {
        this.module = module;
        this.classname = classname;
        init();
    }

    /**
     * Every CGLogUtil shares the one RumLog, so setLog and setInWhiteList change logging for all
     * instances.
     */
    private void init() {
        // Currently only using RumFactory
        currentLog = RumFactory.getInstance().buildLog();
    }

    public LogParams.Builder setBuilder() {
        return new LogParams.Builder()
                .module(module)
                .className(classname);
    }

    /**
     * Lazily creates one builder holding only the class name and returns that same builder on
     * every call, so values set for one message stay unless overwritten; unlike setBuilder it sets
     * no module.
     */
    public LogParams.Builder setTerminalBuilder() {
        if (mBuilder == null) {
            mBuilder = new LogParams.Builder()
                    .className(classname);
        }
        return mBuilder;
    }

    public void logToTerminal(LogParams params) {
        currentLog.logToTerminal(params);
    }

    public void setInWhiteList(boolean inWhiteList) {
        ((RumLog) currentLog).setInWhiteList(inWhiteList);
    }

    public void setLog(boolean seeLog) {
        ((RumLog) currentLog).setLog(seeLog);
    }
}
