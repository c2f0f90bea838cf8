/*
 * Base for SDK modules. ObterexSdk gets each module through a static getInstance, passes the
 * module's own settings object to initialize, and then calls these hooks in install order. A
 * subclass overrides only the hooks it needs.
 */
package com.obterex.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A module that a game installs through ObterexSdk.install. The hooks do nothing until a module
 * overrides them.
 */
public abstract class BaseModule {
    /**
     * A subclass sets this, as ObterexAccount does at the end of initialize; isModuleInitialized
     * only reads it.
     */
    protected boolean moduleInitialized;

    /**
     * If this throws, install logs the failure and leaves the module out, so it receives no hooks.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String fpid) {
    }

    public void onUserLogout() {
    }

    public void onNewUser(String fpid) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }

    public void onPayment(String appStore, String productId, String message, JSONObject payment, JSONObject errorPayment) {
    }

    public void onSocialLogin(String socialType, ObterexCallback callback) {
    }

    public void onSocialUserUpdate(String socialType, ObterexCallback callback) {
    }

    public void netWorkConnection(boolean isConnect) {
    }
}
