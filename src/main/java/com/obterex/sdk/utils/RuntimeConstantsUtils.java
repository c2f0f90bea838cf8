/*
 * Holds two process-wide settings, whose defaults apply until initialize runs.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;

/**
 * Constants that ObterexSdk.install reads from the game's settings.
 */
public class RuntimeConstantsUtils {
    private static String environment = "production";
    private static String configEndpointBackup = "";

    public static void initialize(String environment, String configEndpointBackup) {
        // A null or empty environment falls back to production, and a null backup endpoint becomes
        // empty, so the getters never return null.
        RuntimeConstantsUtils.environment = TextUtils.isEmpty(environment) ? "production" : environment;
        RuntimeConstantsUtils.configEndpointBackup = configEndpointBackup == null ? "" : configEndpointBackup;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }
}
