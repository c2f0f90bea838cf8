/*
 * Carries the fields of one log record, filled through the nested Builder and read by RumLog,
 * which prints some of them and sends them to the server under the field names used here. Several
 * fields hold values other than their names suggest, as the getters and builder setters show:
 * call_stack_symbols holds the class name, service_name the method name and target_user_id the
 * event text.
 */
package com.obterex.sdk.utils.LogUtils;

/**
 * Param of Log
 */
public class LogParams {

    private String config_etag;
    private CGLog.LogLevel log_level; // v,d,w,e,m
    private CGLog.LogType log_type; // rum, bi
    private String module;
    private String call_stack_symbols; // class_name
    private String service_name; // method_name
    private String target_user_id; // event
    private String current_state;
    /**
     * Zero means no error code; RumLog leaves the field out of the server message when it is 0.
     */
    private int error_code;
    private String log; // log_info

    private LogParams(String eTag, CGLog.LogLevel logLev, String module, String className, String serviceName) {
        config_etag = eTag;
        log_level = logLev;
        this.module = module;
        call_stack_symbols = className;
        service_name = serviceName;
    }

    private LogParams() {

    }

    public int getErrorCode() {
        return error_code;
    }

    public String getMethod() {
        return service_name;
    }

    public String getEvent() {
        return target_user_id;
    }

    public String getState() {
        return current_state;
    }

    public String getLog() {
        return log;
    }

    public String getTag() {
        return config_etag;
    }

    public CGLog.LogLevel getLogLevel() {
        return log_level;
    }

    public CGLog.LogType getLogType() {
        return log_type;
    }

    public String getModule() {
        return module;
    }

    public String getClassName() {
        return call_stack_symbols;
    }

    /**
     * Each Builder wraps one LogParams, and its setters write straight into it.
     */
    public static class Builder {

        private LogParams currentLog;

        /**
         * Presets tag, level, module, class and method; log type stays null, so RumLog will not
         * send the record to the server unless logType is set to rum.
         */
        public Builder(String eTag, CGLog.LogLevel logLev, String module, String className, String serviceName) {
            currentLog = new LogParams(eTag, logLev, module, className, serviceName);
        }

        /**
         * Starts with every field unset: null references and an error code of 0.
         */
        public Builder() {
            currentLog = new LogParams();
        }

        public Builder errorCode(int errorCode) {
            currentLog.error_code = errorCode;
            return this;
        }

        public Builder eTag(String eTag) {
            currentLog.config_etag = eTag;
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLev) {
            currentLog.log_level = logLev;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            currentLog.log_type = logType;
            return this;
        }

        public Builder module(String module) {
            currentLog.module = module;
            return this;
        }

        public Builder className(String className) {
            currentLog.call_stack_symbols = className;
            return this;
        }

        public Builder eventParams(String eventParams) {
            currentLog.target_user_id = eventParams;
            return this;
        }

        public Builder currentState(String currentState) {
            currentLog.current_state = currentState;
            return this;
        }

        public Builder logs(String logs) {
            currentLog.log = logs;
            return this;
        }

        public Builder methodName(String methodName) {
            currentLog.service_name = methodName;
            return this;
        }

        /**
         * Returns the wrapped instance rather than a copy, so setter calls on this builder after
         * build still change the record already returned.
         */
        public LogParams build() {
            return currentLog;
        }

    }
}
