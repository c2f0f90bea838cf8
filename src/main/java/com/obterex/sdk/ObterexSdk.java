/*
 * install sets up the game's context and runtime constants. Then, for each known module present in
 * the settings, it loads the module's class by name, gets its instance and initializes it with
 * that module's settings object. The modules that initialize are kept in install order. Every
 * lifecycle, login, payment, trace and network event goes to each of them in that order. callApi
 * lets one module reach another by name, as the account module does with Social. Until install
 * runs, the other calls find no modules.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start: install() sets up the context and the modules named in the settings, and the
 * game's Activity hands its lifecycle and the player's events on to every installed module.
 */
public class ObterexSdk {
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core", LOG_TAG);

    private static final String SDK_VERSION = "1.0.0";
    /**
     * logPayment passes this as the store argument of every payment.
     */
    private static final String APP_STORE_GOOGLE_PLAY = "google_play";

    /**
     * Module names (the keys of the settings) and their classes, in the order they are installed.
     */
    private static final String[][] MODULES = {
            {"Rum", "com.obterex.sdk.rum.ObterexRum"},
            {"Bi", "com.obterex.sdk.bi.ObterexBi"},
            {"Account", "com.obterex.sdk.account.ObterexAccount"},
            {"Social", "com.obterex.sdk.social.ObterexSocial"},
            {"Googleiab", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper"},
            {"Survey", "com.obterex.sdk.marketing.survey.ObterexSurveyHelper"},
            {"Googleanalytics", "com.obterex.sdk.marketing.googleanalytics.ObterexGoogleanalyticsHelper"},
            {"Helpshift", "com.obterex.sdk.support.helpshift.ObterexHelpshiftHelper"},
    };

    /**
     * A LinkedHashMap, so hooks run in MODULES order, not settings order. exampleSettings lists
     * Survey before Rum, yet Rum is installed and called first.
     */
    private static final Map<String, BaseModule> modules = new LinkedHashMap<>();
    private static List<String> typeList = new ArrayList<>();
    /**
     * The context the receiver is registered on. A repeated install with the same application
     * context therefore does not register the receiver twice.
     */
    private static Context networkContext;
    private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputed on each connectivity broadcast, stored for code that reads
            // SystemUtil.isNetWorkAvailable, and then passed to every installed module.
            boolean available = SystemUtil.isNetworkConnected();
            SystemUtil.isNetWorkAvailable = available;
            for (BaseModule module : modules.values()) {
                module.netWorkConnection(available);
            }
        }
    };

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static void install(Activity activity, JSONObject settings) throws JSONException {
        // getString throws JSONException when game_id or game_key is missing, before any module is
        // touched.
        ContextUtils.initialize(activity, settings.getString("game_id"), settings.getString("game_key"));
        RuntimeConstantsUtils.initialize(settings.optString("environment", "production"),
                settings.optString("config_endpoint_backup", ""));
        // Sets the flag before any module initializes, so modules can read it during initialize.
        SystemUtil.isNetWorkAvailable = SystemUtil.isNetworkConnected();
        // A second install starts from an empty set. A module whose getInstance returns one shared
        // object, as ObterexAccount's does, is initialized again with the new settings.
        modules.clear();
        for (String[] module : MODULES) {
            // The presence of the key is enough. A value that is not a JSON object makes
            // getJSONObject throw, and the general catch logs that.
            if (!settings.has(module[0])) {
                continue;
            }
            try {
                BaseModule instance = (BaseModule) ReflectionUtils.invokeStaticMethod(module[1], "getInstance", null);
                instance.initialize(settings.getJSONObject(module[0]));
                // A module is added only after initialize returns. One that fails therefore gets
                // no hooks, and callApi reports it as not installed.
                modules.put(module[0], instance);
            } catch (ClassNotFoundException e) {
                log(CGLog.LogLevel.e, module[0] + " module is not in the build, skipped");
            } catch (Exception e) {
                e.printStackTrace();
                log(CGLog.LogLevel.e, module[0] + " module failed to initialize: " + e);
            }
        }
        log(CGLog.LogLevel.d, "Installed modules: " + modules.keySet());
        trackNetwork(activity.getApplicationContext());
    }

    /**
     * Keeps SystemUtil.isNetWorkAvailable current and tells every module when it changes.
     */
    private static void trackNetwork(Context context) {
        if (context == networkContext) {
            return;
        }
        networkContext = context;
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Calls "Module.method" on the installed module and answers its result, or null when the
     * module is not installed or the call fails.
     */
    public static Object callApi(String api, Class<?>[] types, Object... args) {
        // api must have the form "Module.method": "Social.onSocialLogin" gives module Social and
        // method onSocialLogin. Without a dot, parts[1] throws ArrayIndexOutOfBoundsException,
        // which is outside the try.
        String[] parts = api.split("\\.");
        BaseModule module = modules.get(parts[0]);
        if (module == null) {
            log(CGLog.LogLevel.e, "callApi: module not installed: " + api);
            return null;
        }
        try {
            // types give the method's parameter types and must match its declaration. The result
            // is whatever the method returns, such as the Boolean that ObterexAccount checks with
            // Boolean.TRUE.equals, which also treats null as false.
            return ReflectionUtils.invokeInstanceMethod(module, parts[1], types, args);
        } catch (Exception e) {
            e.printStackTrace();
            log(CGLog.LogLevel.e, "callApi failed: " + api + " " + e);
            return null;
        }
    }

    public static void setTypeList(List<String> types) {
        typeList = types;
    }

    public static void onStart() {
        for (BaseModule module : modules.values()) {
            module.onStart();
        }
    }

    public static void onResume() {
        // The flag is set before the hooks run, so modules see the new state during onResume and
        // onPause.
        ContextUtils.setIsAppInForeground(true);
        for (BaseModule module : modules.values()) {
            module.onResume();
        }
    }

    public static void onPause() {
        ContextUtils.setIsAppInForeground(false);
        for (BaseModule module : modules.values()) {
            module.onPause();
        }
    }

    public static void onStop() {
        for (BaseModule module : modules.values()) {
            module.onStop();
        }
    }

    public static void onDestroy() {
        for (BaseModule module : modules.values()) {
            module.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void logUserLogin(String fpid) {
        for (BaseModule module : modules.values()) {
            module.onUserLogin(fpid);
        }
    }

    public static void logUserLogout() {
        for (BaseModule module : modules.values()) {
            module.onUserLogout();
        }
    }

    public static void logNewUser(String fpid) {
        for (BaseModule module : modules.values()) {
            module.onNewUser(fpid);
        }
    }

    /**
     * A Google Play purchase: payment is the payment server's data for a success, errorPayment
     * the error for a failure. The order id goes into payment as "orderId" when it has none.
     */
    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject payment, JSONObject errorPayment) {
        // The caller's object is changed in place. {"price":1} with orderId "o-1" becomes
        // {"price":1,"orderId":"o-1"}, while an object that already has an orderId keeps its own.
        if (payment != null && !payment.has("orderId")) {
            try {
                payment.put("orderId", orderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (BaseModule module : modules.values()) {
            // throughCargo reaches the modules as the message argument of onPayment, and
            // errorPayment is passed on unchanged.
            module.onPayment(APP_STORE_GOOGLE_PLAY, productId, throughCargo, payment, errorPayment);
        }
    }

    public static void traceData(String eventName, JSONObject params, int whichDataChannel) {
        for (BaseModule module : modules.values()) {
            // whichDataChannel is passed through as given; the account module uses -1 for
            // session_start.
            module.onTraceData(eventName, params, whichDataChannel);
        }
    }

    private static void log(CGLog.LogLevel level, String message) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(level).logs(message).build());
    }
}
