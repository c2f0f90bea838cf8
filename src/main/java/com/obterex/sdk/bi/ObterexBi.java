/*
 * Collects analytics events for the app and passes them to a BiEventQueue built in initialize,
 * optionally after pinging the main log server and switching to a backup URL. Calls from the host
 * (traceEvent, onTraceData, onPayment, login and lifecycle callbacks) become KPI or custom event
 * objects whose trace methods feed that queue, with session events gated by a static session flag.
 * In offline mode, stored BiBean rows are pruned by age, then re-read on background threads,
 * joined twenty per package and queued, while the rows sent are gathered in the shared DBRemove
 * list and deleted afterwards. The module also fetches the advertising ID by reflection and, when
 * a test companion package is installed, broadcasts collected test events on stop.
 */
package com.obterex.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule implements Proguard
{
    /**
     * Floor for the core-event age limit, parsed with Long.parseLong on each use; a configured KPI
     * timeout that yields fewer milliseconds is raised to this value.
     */
    private String CORE_DEFAULT_TIMEOUT_MILLIS = "2419200000";

    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    private static final String LOG_TAG = "ObterexBi";
    /**
     * Computed in int arithmetic as 86,400,000, which fits; multiplying an int day count by it
     * widens to long, so 14 days gives 1,209,600,000 with no overflow.
     */
    private static final long ONE_DAY_MILLIS = 1000*60*60*24;
    /**
     * Number of stored events joined into one queued package in checkAndTraceOffLine.
     */
    private static final int OFFLINE_PACKAGE_COUNT = 20;

    /**
     * Eagerly created singleton returned by getInstance; the per-app state below lives on this one
     * object, apart from the static session flag and logger.
     */
    private static final ObterexBi instance = new ObterexBi();
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);
    /**
     * Read by onStart, onStop and onUserLogout; it changes only through setIsSessionStarted.
     */
    private static boolean isSessionStarted = false;
    protected static boolean isTraceBiToRum = false;
    /**
     * Set in initialize when the test companion package is installed; together with a non-null
     * BiTestArray it enables the broadcast in onStop.
     */
    public boolean isBiTestOpen = false;
    public JSONArray BiTestArray = null;
    /**
     * Null until initialize completes; with a backup URL it is assigned only inside the ping
     * callback, so each method that touches it checks for null first.
     */
    private BiEventQueue eventQueue;
    private String installSource;
    private String googlePlayAdId;
    /**
     * Main log server URL; the ping callback may replace it with the backup URL before the queue
     * is built.
     */
    String endpoint;
    /**
     * Age limit in days for stored custom events; zero or below is replaced with 3 when pruning.
     */
    private int offlineTimeOut = 14;
    /**
     * Age limit in days for stored core events, never applied below the
     * CORE_DEFAULT_TIMEOUT_MILLIS floor.
     */
    private int offlineKpiTimeOut = 28;
    /**
     * Rows already placed in an outgoing package, shared by both upload threads and
     * checkAndTraceOffLine; created lazily as a CopyOnWriteArrayList and handed to
     * deleteBiBeanByAllObject in each upload's finally block.
     */
    private List<BiBean> DBRemove = null;

    public static ObterexBi getInstance()
    {
        return ObterexBi.instance;
    }

    public void setInstallSource(String source)
    {
        installSource = source;
    }

    @Override
    public boolean isUserLoginRequired()
    {
        return false;
    }

    /**
     * Reads the BI settings and builds the event queue; bi_app_tag, bi_app_key, data_version and
     * log_server_url are required, so a missing one throws JSONException, which the catch below
     * only logs, leaving the module uninitialized.
     */
    @Override
    public void initialize(JSONObject config) throws Exception
    {
        try {
            final String appTag = config.getString("bi_app_tag");
            final String appKey = config.getString("bi_app_key");
            final String dataVersion = config.getString("data_version");
            endpoint = config.getString("log_server_url");
            if (config.has("offline_timeout"))
            {
                offlineTimeOut = config.getInt("offline_timeout");
            }
            if (config.has("debug"))
            {
                isTraceBiToRum = config.getBoolean("debug");
            }
            // Read after offline_timeout, so when both keys are present offline_custom_timeout is
            // the value kept.
            if (config.has("offline_custom_timeout"))
            {
                offlineTimeOut = config.getInt("offline_custom_timeout");
            }
            if (config.has("offline_kpi_timeout"))
            {
                offlineKpiTimeOut = config.getInt("offline_kpi_timeout");
            }

            String endPointBackup;
            if (config.has("log_server_url_backup"))
            {
                endPointBackup = config.getString("log_server_url_backup");
            }else
                {
                    endPointBackup = null;
                }
            // Passed to BiEventQueue unchanged; defaults to 1 when the key is absent.
            int cacheThreshold;
            if(config.has("cache_threshold")){
                cacheThreshold = config.getInt("cache_threshold");
            }else{
                cacheThreshold = 1;
            }

            // Starts the advertising ID lookup on its own thread; initialization does not wait for
            // it.
            initializeGooglePlayAdId();
            isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");

            // With a backup URL, queue creation moves into the ping callback, so moduleInitialized
            // stays false and traceEvent calls are rejected until the ping reports back.
            if (!TextUtils.isEmpty(endPointBackup))
            {
                String[] endPointParts = endpoint.split("/");
                if (endPointParts.length > 0) {
                    // Fall back to the backup server when the main host cannot be reached
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean isConnected) {
                            if (!isConnected)
                            {
                                endpoint = endPointBackup;
                            }
                            // Built with whichever endpoint the ping left in place; the remaining
                            // steps match the branch without a backup.
                            eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, cacheThreshold);
                            moduleInitialized = true;
                            if (isBiTestOpen) {
                                BiTestArray = new JSONArray();
                            }
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("isBiTestOpen:" + isBiTestOpen).build());
                        }
                    }, endPointParts[2]);
                }
            }else
            {
                // No backup configured: the queue is built at once with the main endpoint.
                eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, cacheThreshold);
                moduleInitialized = true;
                if (isBiTestOpen) {
                    BiTestArray = new JSONArray();
                }
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("isBiTestOpen:" + isBiTestOpen).build());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BI Module initialize failed").build());
        }
    }

    /**
     * Asks the queue to send what it holds now; does nothing before initialize has created it.
     */
    public void flush()
    {
        if (eventQueue != null)
        {
            eventQueue.forceFlush();
        }
    }

    public String getInstallSource(){
        return installSource;
    }

    public void traceEvent(BiBaseEvent event)
    {
        if (eventQueue != null)
        {
            eventQueue.add(event);
        }
    }

    /**
     * Queues the raw JSON text as a single custom event with a count of 1, bypassing the event
     * classes.
     */
    public void traceRawEvent(JSONObject data){
        if (eventQueue != null){
            eventQueue.add(EventTag.Custom, data.toString(), 1);
        }
    }

    /**
     * Joins the prepared JSON strings with newlines into one payload and queues it under the given
     * tag, passing the number of joined events as the count.
     */
    private void traceOffLineEvent(EventTag eventType, List<String> packageList){
        if (eventQueue != null){
            String packageString = TextUtils.join("\n", packageList);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("packageString:" + packageString).build());
            eventQueue.add(eventType, packageString, packageList.size());
        }
    }

    /**
     * session_start, session_end and new_user build their KPI events and ignore properties,
     * payment is sent as a custom event under the Core tag, and any other name becomes a
     * Custom-tag event carrying the properties.
     */
    public void traceEvent(String eventName, JSONObject properties)
    {

        // Before initialization the call is dropped; in the sandbox environment a toast is shown
        // on the UI thread, elsewhere only a log line is written.
        if(!moduleInitialized){
            if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")) {
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ContextUtils.getCurrentActivity(), "[CaltaNix error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("[CaltaNix error] bi module has not initialed").build());
            }
            return;
        }
        // Re-parses the org.json properties as text into the Gson JsonObject that BiCustomEvent
        // takes; properties must not be null, since toString is called on it.
        JsonObject propertiesObject = JsonParser.parseString(properties.toString()).getAsJsonObject();
        int eventIndex = -1;
        switch (eventName){
            case "session_start":
            {eventIndex = 0; break;}
            case "session_end":
            {eventIndex = 1; break;}
            case "new_user":
            {eventIndex = 2; break;}
            case "payment":
            {eventIndex = 3; break;}
            default: break;
        }
        switch(eventIndex){
            case 0:{new BiKpiSessionStartEvent().trace(); break;}
            case 1:{new BiKpiSessionEndEvent().trace(); break;}
            case 2:{new BiKpiNewUserEvent().trace(); break;}
            case 3:{new BiCustomEvent(eventName, EventTag.Core, propertiesObject).trace(); break;}
            default:{new BiCustomEvent(eventName, EventTag.Custom, propertiesObject).trace(); break;}
        }
    }

    /**
     * Static so event classes and lifecycle callbacks share one flag without holding the instance.
     */
    public static void setIsSessionStarted(boolean started)
    {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("setIsSessionStarted:").build());
        ObterexBi.isSessionStarted = started;
    }

    public static boolean isIsSessionStarted(){
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("isIsSessionStarted:" + isSessionStarted).build());
        return ObterexBi.isSessionStarted;
    }

    public static String getAppTag(){
        return BiEventQueue.getAppTag();
    }

    /**
     * Records a new-user KPI event for the given fpid.
     */
    @Override
    public void onNewUser(String fpid){
        new BiKpiNewUserEvent(fpid).trace();
    }

    /**
     * In offline mode, prunes old stored events and, if the network is up, uploads the rest, all
     * on a new thread so login does not wait for database work.
     */
    @Override
    public void onUserLogin(String fpid){
        if (ContextUtils.isOffLineMode()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A zero or negative limit is replaced by 3 days; with the default 14 the
                    // cut-off is 14 × 86,400,000 = 1,209,600,000 ms.
                    if (offlineTimeOut <= 0){
                        offlineTimeOut = 3;
                    }
                    long timeOutMillis = offlineTimeOut*ONE_DAY_MILLIS;

                    boolean removed = ObterexDBInstance.getInstance()
                            .removeTimeOutBeans(timeOutMillis, EventTag.Custom);
                    if(removed){
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("custom offlineTimeout clear success").build());
                    }else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("custom offlineTimeout not clear date or clear fail ").build());
                    }

                    // With the default of 28 days this is 2,419,200,000 ms, equal to the floor and
                    // so kept; a smaller or negative setting is raised to the floor.
                    timeOutMillis = offlineKpiTimeOut*ONE_DAY_MILLIS;
                    if(timeOutMillis<0||timeOutMillis<Long.parseLong(CORE_DEFAULT_TIMEOUT_MILLIS)){
                        timeOutMillis = Long.parseLong(CORE_DEFAULT_TIMEOUT_MILLIS);
                    }
                    removed = ObterexDBInstance.getInstance()
                            .removeTimeOutBeans(timeOutMillis, EventTag.Core);
                    if(removed){
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("core offlineTimeout clear success").build());
                    }else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("core offlineTimeout not clear date or clear fail ").build());
                    }

                    // Upload runs only when the network flag is set at this point; the pruning
                    // above happens either way.
                    if (SystemUtil.isNetWorkAvailable)
                    {
                        if(DBRemove == null)DBRemove = new CopyOnWriteArrayList<BiBean>();
                        try {
                            List<BiBean> kpiList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                            // Core rows are processed before custom rows; both add to the same
                            // DBRemove list, which the finally block deletes from the database
                            // even if processing throws.
                            ObterexBi.this.checkAndTraceOffLine(kpiList, EventTag.Core);
                            kpiList.clear();

                            List<BiBean> customList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                            checkAndTraceOffLine(customList, EventTag.Custom);
                        }finally {
                            // Rows skipped after a JSON error never enter DBRemove and so stay
                            // stored.
                            if (DBRemove != null && DBRemove.size()>0) {
                                ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                            }
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Forwards the event only when the channel mask is -1 or has bit 4 set; a null properties
     * object is replaced with an empty one because traceEvent calls toString on it.
     */
    @Override
    public void onTraceData(String eventName,JSONObject properties, int whichDataChannel) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                logs(String.format("[century game] ObterexBi onTraceData whichDataChannel:%d, whichDataChannel & ObterexDataChannelType.THINKINGGAME:%d",whichDataChannel,whichDataChannel & 4)).build());
        // -1 means all channels, bit 4 is the ThinkingGame channel
        if(whichDataChannel == -1 || (whichDataChannel & 4) != 0) {
            traceEvent(eventName, properties == null ? new JSONObject() : properties);
        }
    }

    /**
     * Turns stored rows into JSON strings and queues them in packages of OFFLINE_PACKAGE_COUNT;
     * for example 45 rows give packages of 20, 20 and 5, while exactly 40 rows give two packages
     * and nothing left over. Each row placed in a package is added to DBRemove for the caller to
     * delete, so DBRemove must be non-null, which both callers ensure.
     */
    private void checkAndTraceOffLine(List<BiBean> list, EventTag eventType){
        Activity activity = ContextUtils.getCurrentActivity();
        if (list != null && list.size() > 0){
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("get db data: size:" + list.size() + "   eventType:" + eventType.name()).build());
            int index = 0;
            List<String> packageList = new ArrayList<>();
            // The stored created_ts entry is JSON text holding created_ts and fpid; with the empty
            // default, rows without an fpid are sent unchanged.
            String createdTimeInfo = LocalStorageUtils.retrieve(activity, "created_ts", "");
            long firstLaunchTs = LocalStorageUtils.getFirstLaunchTs(activity);
            for (BiBean bean : list){
                try {
                    JSONObject beanJson = new JSONObject(bean.getBi_json());
                    // Rows saved with an fpid are sent as stored.
                    if (!TextUtils.isEmpty(bean.getFpid())) {
                        packageList.add(beanJson.toString());
                        DBRemove.add(bean);
                    }else{
                        // Events stored without a user get the stored user id and install time
                        if (!TextUtils.isEmpty(createdTimeInfo)){
                            JSONObject createdTimeObj = new JSONObject(createdTimeInfo);
                            // Takes the earlier of the first-launch time and the stored creation
                            // time as install_ts; first launch 1000 and created_ts 1200 give 1000.
                            // If properties is missing, getJSONObject throws and the row is
                            // skipped.
                            long installTs = Math.min(firstLaunchTs, Long.parseLong(createdTimeObj.getString("created_ts")));
                            beanJson.put("user_id", createdTimeObj.getString("fpid"));
                            JSONObject properties = beanJson.getJSONObject("properties");
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("install_ts:" + installTs).build());
                            properties.put("install_ts", installTs);
                            beanJson.put("properties", properties);
                        }
                        packageList.add(beanJson.toString());
                        DBRemove.add(bean);
                    }
                    // index reaches 19 on the twentieth row placed in packageList, so each full
                    // package holds exactly OFFLINE_PACKAGE_COUNT strings; a row that throws skips
                    // the increment and is not counted.
                    if (index == OFFLINE_PACKAGE_COUNT - 1){
                        if (SystemUtil.isNetWorkAvailable){
                            traceOffLineEvent(eventType, packageList);
                            packageList.clear();
                            index = 0;
                        }else {
                            // If the network dropped, DBRemove is emptied and processing stops, so
                            // the caller's finally block deletes nothing for this list, including
                            // rows of packages already queued in this pass.
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("get db data: network error").build());
                            DBRemove.clear();
                            return;
                        }

                    }else{
                        index ++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // Sends the partial final package; when the row count is a multiple of 20, index is 0
            // and nothing more is sent.
            if (index > 0 && packageList.size() > 0){
                traceOffLineEvent(eventType, packageList);
            }
        }
    }

    /**
     * Ends the session only if one is marked started, then clears the flag so a later onStop does
     * not send a second end event.
     */
    @Override
    public void onUserLogout()
    {
        if (isIsSessionStarted()) {
            // 结束本次session。
            new BiKpiSessionEndEvent().trace();
            // 设置session为结束。
            setIsSessionStarted(false);
        }
    }

    /**
     * Without errorPayment, real_amount, real_currency, virtual_currency, product_type, title and
     * type are required; a missing one is logged and no event is sent, while orderId and is_test
     * default to "" and 0.
     */
    @Override
    public void onPayment(String appStore, String productId, String message, final JSONObject payment, final JSONObject errorPayment)
    {
        if (errorPayment == null)
        {
            try
            {
                String realAmount = payment.getString("real_amount");
                String realCurrency = payment.getString("real_currency");
                String virtualCurrency = payment.getString("virtual_currency");
                String productType = payment.getString("product_type");
                String productName = payment.getString("title");
                String orderId = payment.has("orderId")?payment.getString("orderId"):"";
                String purchaseType = payment.getString("type");
                int isTest = payment.has("is_test")?payment.getInt("is_test"):0;

                BiKpiPaymentEvent event = new BiKpiPaymentEvent(
                        realAmount, realCurrency, appStore, productName, productType, productId, purchaseType, virtualCurrency, "","",orderId, isTest);
                event.trace();
            }catch (JSONException e)
            {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Failed to trace payment event").build());
                e.printStackTrace();
            }
        }else
        {
            // Failure path: purchaseType stays null when errorPayment has no type, and the full
            // errorPayment text goes into the fail event.
            String purchaseType = null;
            if (errorPayment != null)
            {
                try
                {
                    purchaseType = errorPayment.getString("type");
                    errorPayment.getString("error_original");
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            BiPaymentFailCustomEvent event = new BiPaymentFailCustomEvent("", "", appStore, "", "", productId, purchaseType, "", "", "", errorPayment.toString());
            event.trace();
        }
    }

    /**
     * Sends a session start only when a session ID exists and the static flag marks a session as
     * started.
     */
    @Override
    public void onStart()
    {
        Log.d(LOG_TAG, "CaltaNix Bi onStart");
        if (ContextUtils.getSessionId()!=null && ObterexBi.isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
        }
    }

    /**
     * Hands over to the queue's restoreAll; skipped while the queue is null.
     */
    @Override
    public void onResume()
    {
        if (eventQueue != null) {
            eventQueue.restoreAll();
        }
    }

    /**
     * Pairs with onResume through the queue's saveAll; skipped while the queue is null.
     */
    @Override
    public void onPause()
    {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    /**
     * When test mode is on and test events were collected, broadcasts them with the game ID and
     * app label; then, if a session is running, sends its end event and flushes the queue.
     */
    @Override
    public void onStop()
    {
        if (isBiTestOpen && BiTestArray!=null && BiTestArray.length()>0)
        {
            Context context = ContextUtils.getCurrentActivity();

            Log.d(LOG_TAG, "send bi test broadcast");
            Intent biTestIntent = new Intent("com.diandian.bitestswitch");
            biTestIntent.addCategory("bitestswitch");
            biTestIntent.putExtra("bi_test_file_path", BiTestArray.toString());
            biTestIntent.putExtra("game_id", ContextUtils.getGameId());
            PackageManager pm = null;
            try {
                // Put before the label lookup so it is included even when NameNotFoundException
                // skips game_name.
                biTestIntent.putExtra("type", 0);
                pm = context.getPackageManager();
                CharSequence appName = pm.getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
                biTestIntent.putExtra("game_name", appName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(biTestIntent);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BiTestPrint:" + BiTestArray.toString()).build());
        }

        if (ContextUtils.getSessionId()!=null && ObterexBi.isIsSessionStarted()){
            new BiKpiSessionEndEvent().trace();
            flush();

        }
    }

    /**
     * Sends a session end whenever a session ID exists, without checking the static flag.
     */
    @Override
    public void onDestroy()
    {
        if (ContextUtils.getSessionId() != null) {
            new BiKpiSessionEndEvent().trace();
        }
    }

    /**
     * Calls AdvertisingIdClient.getAdvertisingIdInfo reflectively on a new thread, so the Play
     * services library is needed only at run time; a non-null ID is saved under
     * KEY_GOOGLE_PLAY_AD_ID for later runs, and any failure is logged and leaves the field null.
     */
    private void initializeGooglePlayAdId()
    {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("ObterexBi initializeGooglePlayAdId").build());
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?>[] parameterTypes = {Context.class};
                        Object params = ContextUtils.getCurrentActivity();
                        Object resultObject = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo", parameterTypes, params);

                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(resultObject, "getId", null);
                        if (googlePlayAdId != null)
                            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs( "Google Play advertising ID: " + googlePlayAdId).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs( "Failed to retrieve Google Play advertising ID").build());
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the in-memory ID if set; otherwise starts another background lookup without waiting
     * for it and falls back to the value saved by an earlier run, which may be null.
     */
    public String getGooglePlayAdId()
    {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("ObterexBi getGooglePlayAdId").build());
        if(googlePlayAdId==null){
            initializeGooglePlayAdId();
        }

        if (googlePlayAdId != null)
            return googlePlayAdId;

        String storedGoogleAdId = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_GOOGLE_PLAY_AD_ID, null);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("get google play ad id from local = " + storedGoogleAdId).build());
        return storedGoogleAdId;
    }

    /**
     * Runs on each connectivity change: in offline mode prunes stored events by age as onUserLogin
     * does, then uploads stored rows on a new thread, but only if the network flag is set and a
     * created_ts entry has been saved.
     */
    @Override
    public void netWorkConnection(boolean isConnect){
        super.netWorkConnection(isConnect);
        String createdTimeInfo = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), "created_ts", "");
        if (ContextUtils.isOffLineMode()) {

            // Same 3-day replacement for a zero or negative limit as in onUserLogin.
            if (offlineTimeOut <= 0){
                offlineTimeOut = 3;
            }
            long timeOutMillis = offlineTimeOut*ONE_DAY_MILLIS;

            boolean removed = ObterexDBInstance.getInstance()
                    .removeTimeOutBeans(timeOutMillis, EventTag.Custom);
            if(removed){
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("custom offlineTimeout clear success").build());
            }else {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("custom offlineTimeout not clear date or clear fail ").build());
            }

            // Raised to the CORE_DEFAULT_TIMEOUT_MILLIS floor, as in onUserLogin.
            timeOutMillis = offlineKpiTimeOut*ONE_DAY_MILLIS;
            if(timeOutMillis<0||timeOutMillis<Long.parseLong(CORE_DEFAULT_TIMEOUT_MILLIS)){
                timeOutMillis = Long.parseLong(CORE_DEFAULT_TIMEOUT_MILLIS);
            }

            removed = ObterexDBInstance.getInstance()
                    .removeTimeOutBeans(timeOutMillis, EventTag.Core);
            if(removed){
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("core offlineTimeout clear success").build());
            }else {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("core offlineTimeout not clear date or clear fail ").build());
            }


        }
        if (ContextUtils.isOffLineMode()&&SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(createdTimeInfo)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The CopyOnWriteArrayList lets this thread and the login thread add to and
                    // iterate over the list at the same time.
                    if(DBRemove == null)DBRemove = new CopyOnWriteArrayList<BiBean>();
                    try {
                        List<BiBean> kpiList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                        // Unlike onUserLogin, null or empty lists are skipped here before
                        // checkAndTraceOffLine is called.
                        if (kpiList != null && kpiList.size() > 0) {
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("get db data: size:" + kpiList.size() + "   eventType:core").build());
                            checkAndTraceOffLine(kpiList, EventTag.Core);
                            kpiList.clear();
                        }

                        List<BiBean> customList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                        if (customList != null && customList.size() > 0){
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("get db data: size:" + customList.size() + "   eventType:custom").build());
                            checkAndTraceOffLine(customList, EventTag.Custom);
                            customList.clear();
                        }
                    }finally {
                        // Deletes every row placed in a package, even if a step above threw.
                        if (DBRemove != null && DBRemove.size()>0) {
                            ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                        }
                    }



                }
            }).start();
        }
    }

}
