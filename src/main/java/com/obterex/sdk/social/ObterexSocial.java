/*
 * Loads social-login helpers named in a JSON config, keeps them in a map keyed by lowercase type,
 * and routes login, logout, status checks and lifecycle events to them. initialize must run first:
 * for each entry in the "adapters" array it builds a helper by reflection through getHelper,
 * initializes it with the config object stored under the same key, and keeps it only if no
 * reflection error was thrown. Every later call looks its helper up in socialHelpers, so a type
 * that failed to load or was never listed has no entry there. Lifecycle hooks are passed on to
 * every stored helper.
 */
package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexSocial extends BaseModule {

    private static final ObterexSocial instance = new ObterexSocial();
    /**
     * Keys are the lowercased adapter names, and only helpers that loaded successfully are
     * present.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<String, BaseSocialHelper>();

    public static ObterexSocial getInstance() {
        return instance;
    }

    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    private static CGLogUtil mLogUtil = new CGLogUtil("social", LOG_TAG);


    public void initialize(JSONObject config) throws Exception {
        // Collects every listed type, including ones whose helper failed to load, and this list is
        // what is handed to ObterexSdk.
        List<String> typeList = new ArrayList<>();
        JSONArray types = config.getJSONArray("adapters");
        for (int i = 0; i < types.length(); i++) {
            String type = types.getString(i).toLowerCase();
            typeList.add(type);
            // The config must hold an object under each lowercased adapter name; if one is
            // missing, getJSONObject throws, the exception leaves initialize, and
            // moduleInitialized stays false.
            JSONObject typeConfig = config.getJSONObject(type);
            try {
                BaseSocialHelper helper = this.getHelper(type);
                // An exception from the helper's own initialize is not caught by the four handlers
                // below and aborts the whole loop. Only reflection failures are logged at debug
                // level and skipped.
                helper.initialize(typeConfig);
                this.socialHelpers.put(type, helper);
            } catch (ClassNotFoundException e) {
                mLogUtil.logToTerminal(mLogUtil
                        .setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(type + " module init fail，check config again - ClassNotFoundException")
                        .build());
            } catch (NoSuchMethodException e) {
                mLogUtil.logToTerminal(mLogUtil
                        .setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(type + " module init fail，check config again - NoSuchMethodException")
                        .build());
            } catch (IllegalAccessException e) {
                mLogUtil.logToTerminal(mLogUtil
                        .setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(type + " module init fail，check config again - IllegalAccessException")
                        .build());
            } catch (InvocationTargetException e) {
                mLogUtil.logToTerminal(mLogUtil
                        .setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(type + " module init fail，check config again - InvocationTargetException")
                        .build());
            }
        }
        // With an empty "adapters" array, setTypeList is never called.
        if (typeList.size() > 0) {
            ObterexSdk.setTypeList(typeList);
        }
        mLogUtil.logToTerminal(mLogUtil
                .setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + this.socialHelpers.keySet())
                .build());
        // Set even when no helper loaded, so isHelperEnabled still depends on the map lookup that
        // follows it.
        moduleInitialized = true;
    }

    public boolean isHelperEnabled(String helperType) {
        // The containsKey check must come before get, because get returns null for a type that is
        // not loaded.
        return this.isModuleInitialized() &&
                this.socialHelpers.containsKey(helperType) &&
                this.socialHelpers.get(helperType).isHelperInitialized();
    }

    public void login(Bundle params, ObterexCallback callback) {
        // The bundle must contain "social_type" naming a loaded helper, since neither a missing
        // key nor an unknown type is handled before the call.
        String socialType = params.getString("social_type").toLowerCase();
        this.socialHelpers.get(socialType).login(callback);
    }

    public void logout(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        this.socialHelpers.get(socialType).logout();
    }

    public boolean isUserLoggedIn(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        return this.socialHelpers.get(socialType).isUserLoggedIn();
    }

    private BaseSocialHelper getHelper(String helperType)
            throws ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException {
        // Worked example: "abc" becomes com.obterex.sdk.social.abc.ObterexAbcHelper, and its
        // static getInstance is called with no arguments. An empty type would fail at charAt(0).
        helperType = helperType.toLowerCase();
        // Helper class name is derived from the type, e.g. "facebook" -> facebook.ObterexFacebookHelper
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(
                String.format(
                        "com.obterex.sdk.social.%s.Obterex%c%sHelper",
                        helperType,
                        Character.toUpperCase(helperType.charAt(0)),
                        helperType.substring(1)),
                "getInstance", null);
    }

    @Override
    public void onResume() {
        // HashMap iteration order is unspecified, so helpers receive lifecycle events in no fixed
        // order.
        for (String helperType: this.socialHelpers.keySet()) {
            this.socialHelpers.get(helperType).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String helperType: this.socialHelpers.keySet()) {
            this.socialHelpers.get(helperType).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperType: this.socialHelpers.keySet()) {
            this.socialHelpers.get(helperType).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String customID) {
        mLogUtil.logToTerminal(mLogUtil
                .setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("social onUserLogin: " + customID)
                .build());
        for (String helperType: this.socialHelpers.keySet()) {
            this.socialHelpers.get(helperType).onUserLogin(customID);
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        mLogUtil.logToTerminal(mLogUtil
                .setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d",
                        eventName, params != null ? params.toString() : "null", whichDataChannel))
                .build());
        for (String helperType: this.socialHelpers.keySet()) {
            this.socialHelpers.get(helperType).onTraceData(eventName, params, whichDataChannel);
        }
    }

    @Override
    public void onSocialLogin(final String socialType, final ObterexCallback callback) {
        // Unlike login(Bundle), this method does not lowercase socialType, so callers must pass
        // the lowercase key that was used at initialization.
        this.socialHelpers.get(socialType).login(callback);
    }

    @Override
    public void onSocialUserUpdate(final String socialType,final ObterexCallback callback) {
        // Same lookup rule as onSocialLogin: the type must already be lowercase and must belong to
        // a loaded helper.
        this.socialHelpers.get(socialType).userUpdate(callback);
    }
}
