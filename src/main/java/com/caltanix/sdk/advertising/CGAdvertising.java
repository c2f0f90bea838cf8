/*
 * Singleton advertising module that builds provider helpers by reflection from a JSON config and
 * routes load, show, loaded-check and consent-dialog calls to them. initialize reads the
 * "adapters" array, lowercases each name, and for each name that also has its own config object,
 * resolves, initializes and stores the helper in adHelpers under that lowercased name. Each API
 * call maps its ad type to the same key through getHelperName, then resolves a per-duty AdFunction
 * by reflection. Load, show and consent work is posted to the main looper, while the loaded check
 * runs on the caller's thread. The delegate is shared with the helpers and receives failures, and
 * lifecycle, login and activity-result callbacks are forwarded to every registered helper.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAdvertising extends BaseModule {

    private static final String LOG_TAG = "CGAdvertising";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.26", 0);

    // helpers instance map
    private Map<String, BaseAdvertisingHelper> adHelpers;

    private CGAdDelegate delegate = null;
    public CGAdDelegate getDelegate() {
        return delegate;
    }

    /**
     * Only helpers already in adHelpers are updated by this loop, so a delegate set before
     * initialize reaches later helpers only if they get it some other way.
     */
    public void setDelegate(CGAdDelegate delegate) {
        if (this.delegate != null) {
            this.delegate = null;
        }
        this.delegate = delegate;
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).setDelegate(delegate);
        }
    }

    /**
     * Each value maps through getHelperName to the lowercase key that a config adapter name must
     * lowercase to in order to be found.
     */
    public enum CGAdvertisingType {
        HuaweiAd,
        MopubAd,
        AdmobAd,
    }

    /**
     * The part of each name before "Ad" (Open, Interstitial, Reward) becomes part of the function
     * class name in getFunction.
     */
    public enum CGAdvertisingDuty {
        OpenAd,
        InterstitialAd,
        RewardAd,
    }

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final CGAdvertising instance = new CGAdvertising();
    private static CGLogUtil mLogUtil = new CGLogUtil("advertising", LOG_TAG);

    public static CGAdvertising getInstance() {
        return instance;
    }

    private CGAdvertising() {
        adHelpers = new HashMap<>();
    }

    /**
     * The returned strings must equal the lowercased "adapters" entries in the config, or
     * adHelpers.get finds nothing and calls fail as if the helper were absent.
     */
    private String getHelperName(CGAdvertisingType adType) {
        String helperName = "";
        switch (adType) {
            case HuaweiAd:
                helperName = "huaweiad";
                break;
            case MopubAd:
                helperName = "mopub";
                break;
            case AdmobAd:
                helperName = "admob";
                break;
        }
        return helperName;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        JSONArray helpers = config.getJSONArray("adapters");
        for (int i = 0; i < helpers.length(); i++) {
            try {
                String name = helpers.getString(i);
                name = name.toLowerCase();
                // The config is looked up by the lowercased name, so the per-adapter key must
                // itself be lowercase; an adapter without one is logged and skipped.
                if (config.has(name)) {
                    JSONObject helperConfig = config.getJSONObject(name);
                    BaseAdvertisingHelper helper = getHelper(name);
                    helper.initialize(helperConfig);
                    // A duplicate adapter name initializes the helper again and overwrites the
                    // same key, so each provider appears once in adHelpers.
                    adHelpers.put(name, helper);
                }
                else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Payment adapter config error, please check !!!").build());
                }
            }
            catch (Exception e) {
                // Any failure for one adapter, including reflection errors from getHelper or an
                // empty name, skips only that adapter; the loop continues with the rest.
                e.printStackTrace();
            }
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + adHelpers.keySet()).build());

        moduleInitialized = true;
    }

    /**
     * The resolved class must expose a static getInstance returning a BaseAdvertisingHelper; an
     * empty name throws at charAt(0), which initialize catches.
     */
    private BaseAdvertisingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String lName = helperName.toLowerCase();
        // The class name is built from the lowercased adapter name, so "admob" resolves to
        // com.caltanix.sdk.advertising.admob.CGAdmobHelper and "huaweiad" to CGHuaweiadHelper.
        return (BaseAdvertisingHelper)ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.advertising.%s.CG%c%sHelper", lName, Character.toUpperCase(lName.charAt(0)), lName.substring(1)),
                "getInstance",
                null);
    }

    private AdFunction getFunction(CGAdvertisingDuty duty, String helperName) {
        // The duty name minus its "Ad" suffix picks the function class, so RewardAd with helper
        // "admob" resolves to com.caltanix.sdk.advertising.admob.AdmobRewardFunction. A duty
        // name starting with "Ad" would give an empty prefix and no function.
        String func = duty.name().split("Ad")[0];
        // A null result makes the wrappers report false or AdCalledFail instead of calling the
        // helper.
        if (TextUtils.isEmpty(func)) return null;
        return (AdFunction)ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.advertising.%s.%c%s%sFunction",
                        helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1), func),
                "getInstance",
                null);
    }

    /**
     * This and the following lifecycle overrides forward to each registered helper in HashMap
     * iteration order, which is not defined.
     */
    @Override
    public void onDestroy() {
        for (String key: adHelpers.keySet()) {
            adHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key: adHelpers.keySet()) {
            adHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (String key: adHelpers.keySet()) {
            adHelpers.get(key).onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key: adHelpers.keySet()) {
            adHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key: adHelpers.keySet()) {
            adHelpers.get(key).onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean connect) {
        // Defers to the base class and only adds a log line; helpers are not told about
        // connectivity here.
        super.netWorkConnection(connect);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("onNetWorkConnect-payment:" + connect).build());
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    //region api
    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public boolean isRewardAdLoaded(CGAdvertisingType adType, String adUnitId) {
        // The deprecated reward-only methods fix the duty to RewardAd and otherwise match
        // isAdLoaded, loadAd and showAd.
        return invokeReturnMethodWrapper(CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void loadRewardAd(CGAdvertisingType adType, String adUnitId) {
        invokeMethodWrapper("load", CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void showRewardAd(CGAdvertisingType adType, String adUnitId) {
        invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty adDuty, CGAdvertisingType adType, String adUnitId) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("invoke method: isAdLoaded, invoke function: %s, type: %s, id: %s", adDuty.name(), adType.name(), adUnitId)).build());
        // Runs synchronously on the caller's thread, unlike load and show, and returns false when
        // the type's helper is not registered or its function does not resolve.
        return invokeReturnMethodWrapper(adDuty, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadAd(CGAdvertisingDuty adDuty, CGAdvertisingType adType, String adUnitId) {
        invokeMethodWrapper("load", adDuty, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showAd(CGAdvertisingDuty adDuty, CGAdvertisingType adType, String adUnitId) {
        // HuaweiAd is exempt from the login check. For any other type with no current user, the
        // failure is reported at once on the caller's thread with AdmobShowAdFailNotLogin, even
        // for MopubAd.
        if (ContextUtils.getCurrentUser() == null && !CGAdvertisingType.HuaweiAd.equals(adType)) {
            if (delegate != null) delegate.onAdFailedToShow(adDuty, adUnitId, CGError.AdmobShowAdFailNotLogin);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("showAd error: %s, function: %s, type: %s, id: %s", CGError.AdmobShowAdFailNotLogin.toJsonString(), adDuty.name(), adType.name(), adUnitId)).build());
            return;
        }
        invokeMethodWrapper("show", adDuty, adType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void isShowGDPR(CGAdvertisingType adType) {
        // The fixed non-empty unit id gets past the empty-id check, and the RewardAd function must
        // still resolve for the helper method to run. The shouldShowConsentDialog result is not
        // returned, and a failed lookup notifies no one.
        invokeMethodWrapper("shouldShowGDPRDialog", CGAdvertisingDuty.RewardAd, adType, "0101");
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showGDPRDialog(CGAdvertisingType adType) {
        invokeMethodWrapper("showGDPRDialog", CGAdvertisingDuty.RewardAd, adType, "0101");
    }

    //endregion


    //region invokeMethodWrapper

    private void runInMain (Runnable runnable) {
        // A new Handler is created per call; posting defers the work even when already on the main
        // thread, and posts run in the order made.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private boolean invokeReturnMethodWrapper(CGAdvertisingDuty adDuty, CGAdvertisingType adType, String adUnitId) {
        String helperName = getHelperName(adType);
        BaseAdvertisingHelper helper = adHelpers.get(helperName);

        if (helper != null) {
            AdFunction function = getFunction(adDuty, helperName);
            if (function != null) {
                return helper.isAdLoaded(function, adUnitId);
            }
        }
        return false;
    }

    /**
     * The log line is written synchronously, while validation and dispatch happen later inside the
     * posted Runnable using the captured parameters.
     */
    private void invokeMethodWrapper(String method, CGAdvertisingDuty adDuty, CGAdvertisingType adType, String adUnitId) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("invoke method: %s, function: %s, type: %s, id: %s", method, adDuty.name(), adType.name(), adUnitId)).build());
        runInMain(new Runnable() {
            @Override
            public void run() {
                // A null or empty unit id is reported through onAdFailedToLoad with a
                // provider-specific error, even when the requested method was "show".
                if (TextUtils.isEmpty(adUnitId)) {
                    CGError cgError = null;
                    switch (adType) {
                        case AdmobAd:
                            cgError = CGError.AdmobIdNullError;
                            break;
                        case MopubAd:
                            cgError = CGError.MopubIdNullError;
                            break;
                        case HuaweiAd:
                            cgError = CGError.HuaWeiIdNullError;
                            break;
                    }
                    if (cgError != null && delegate != null) {
                        delegate.onAdFailedToLoad(adDuty, adUnitId, cgError);
                    }
                    return;
                }

                String helperName = getHelperName(adType);
                BaseAdvertisingHelper helper = adHelpers.get(helperName);
                if (helper != null) {
                    AdFunction function = getFunction(adDuty, helperName);
                    if (function != null) {
                        // An unrecognised method string matches no case and returns without
                        // calling the helper or the delegate.
                        switch (method) {
                            case "load":
                                helper.loadAd(function, adUnitId);
                                break;
                            case "show":
                                helper.showAd(function, adUnitId);
                                break;
                            case "shouldShowGDPRDialog":
                                helper.shouldShowConsentDialog();
                                break;
                            case "showGDPRDialog":
                                helper.showConsentDialog();
                                break;
                        }
                        return;
                    }
                }
                // Reached when the type's adapter is not registered, for example missing from the
                // config or failed in initialize, or when its function class does not resolve.
                // Only load and show notify the delegate.
                CGError cgError = CGError.AdCalledFail;
                cgError.setExtra(String.format("current ad function not exist, %s please check it.", adUnitId));
                if (delegate != null) {
                    if ("load".equals(method)) {
                        delegate.onAdFailedToLoad(adDuty, adUnitId, cgError);
                    }
                    else if ("show".equals(method)) {
                        delegate.onAdFailedToShow(adDuty, adUnitId, cgError);
                    }
                }
            }
        });
    }
    //endregion
}
