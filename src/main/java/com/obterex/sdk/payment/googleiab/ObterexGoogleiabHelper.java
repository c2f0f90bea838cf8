/*
 * Connects a game to Google Play Billing and to a payment server, as a singleton that keeps all
 * purchase state in its fields. initialize reads the server settings. startHelper checks the
 * delegate, product list, network, login and Play services, then builds the BillingClient and
 * connects it. Once setup succeeds, product details are queried for both product types, and
 * success is reported after both answers arrive. buy launches the billing flow. onPurchasesUpdated
 * and the recovery pass in checkOngoingPurchases hand each purchase to sendRequest, which posts it
 * to the server with retries; a confirmed purchase is then consumed or acknowledged before the
 * delegate hears of success.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.dynamicproxy.ApiAnnotation;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.obterex.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance is also the BillingClient's PurchasesUpdatedListener, so every purchase
 * result from the billing flow comes back through onPurchasesUpdated on this object. The rest of
 * the state in this class is shared across the threads started below and the billing callbacks.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    /**
     * sendRequest stops at this many attempts per purchase. Trace: the first call finds count 0,
     * stores 1 and sends; each failure re-enters, giving 2 and then 3; the next call sees 3 and
     * reports FailedToConnectPaymentServer instead. That makes three server requests at most.
     */
    private final static int RESEND_TIME = 3;
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    /**
     * Holds the cargo from the latest buy call. It is static, so one value serves every purchase.
     * sendRequest and the error reports use it only when the purchase and the database give no
     * cargo of their own.
     */
    private static String throughCargo = null;

    /**
     * Set by startHelper and sent unchanged in both the INAPP and the SUBS detail queries. It is
     * also the text given to many log calls, so those calls expect it to be non-null.
     */
    private List<String> mProductIdsFromGame = null;//初始化时商品 ids
    /**
     * When null or empty, every INAPP product follows the consume path. When it is set, a listed
     * product is acknowledged instead of consumed, and if it is already acknowledged the recovery
     * pass reports it as "nonconsume".
     */
    private List<String> mNonConsumpProductIdsFromGame = null;//非消耗商品ids
    /**
     * Rebuilt as a new array on each detail request. Both detail callbacks append the raw JSON of
     * each SkuDetails to it, and the combined array goes to onInitializeSuccess.
     */
    private JSONArray mProductDetails = null;//所有商品列表
    private String mBuyProductid = null;
    private String paymentAppId;
    private String paymentServerUrl;
    private String googlePublisher;
    private String mUid = null;
    private ObterexPayment.Delegate delegate;
    /**
     * Maps a sku id to its details from either product type. buy refuses a product missing from
     * it, sendRequest takes amount and currency from it, and consumePurchase uses its type to
     * choose between consume and acknowledge.
     */
    private HashMap<String, SkuDetails> skuDetails;
    /**
     * Keyed by purchase token. Entries are added when the billing flow returns a purchase and
     * removed once consume or acknowledge reports OK.
     */
    private HashMap<String, Purchase> purchasingList;

    /**
     * Stays null unless the config gives a non-empty list. When set, only the currency of the
     * first returned product is checked against it.
     */
    ArrayList<String> currencyWhiteList = null;
    /**
     * Each entry has the form uid=productId, split on "=". A product matching the current user
     * here is consumed even when it is listed as non-consumable.
     */
    ArrayList<String> testNonConsumeCannelList = null;//平台供测试团队测试使用：白名单consume型商品流程

    private boolean helperStarted;
    private boolean isFacebookPurchaseLogEnabled = false;
    private boolean isTryingStartGoogleService = false;
    private String requestServerId = null;

    /**
     * Buying is allowed while this is true. Only the currency check in requestDetailFromType ever
     * changes it, and only to false, so one mismatching response blocks every later buy on this
     * instance.
     */
    private boolean isInValideCount = true;
    /**
     * Counts successful detail responses in one round. It reaches 2 once the INAPP and SUBS
     * queries have both answered OK.
     */
    private AtomicInteger detailResponseCount = new AtomicInteger(0);
    /**
     * Per-purchase attempt counts for sendRequest. It is concurrent because network callbacks on
     * other threads update it. A count is cleared when the server answer parses or when the
     * attempt limit is hit.
     */
    Map<Purchase, Integer> resendCounter = new ConcurrentHashMap<>();

    private int restartTry = 0;
    private String fbLogPurchaseTestList = null;
    /**
     * One shared logger for the class, tagged "payment".
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("payment", LOG_TAG);
    // The BillingClient is created in createBillingClient().
    private static BillingClient billingClient;

    /**
     * Shared by the SUBS and INAPP passes of one onCheckOnGoingSubscriptOrders call. It stays null
     * until the first such call, and while it is null the recovery passes never deliver
     * onCheckOnGoingSubscriptOrder.
     */
    private AtomicInteger mOngoingPassCount; //库存未消费类型的找回历史订单


    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares the
     * same fields.
     */
    private final static ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(JSONObject finalConfig) throws Exception {

        // These two keys are required; getString throws JSONException when either is missing, and
        // initialize then ends before helperInitialized is set. Every key below is optional.
        this.paymentAppId = finalConfig.getString("payment_app_id");
        this.paymentServerUrl = finalConfig.getString("payment_server_url");
        if(finalConfig.has("google_publisher")){
            this.googlePublisher  = finalConfig.getString("google_publisher");
        }
        if(finalConfig.has("currency_white_list")) {
            // An empty or absent array leaves currencyWhiteList null, and a null list places no
            // limit on currency.
            JSONArray currencyWhiteListTmp = finalConfig.getJSONArray("currency_white_list");
            if (currencyWhiteListTmp!=null && currencyWhiteListTmp.length() > 0) {
                currencyWhiteList = new ArrayList<>(currencyWhiteListTmp.length());
                for (int i = 0; i < currencyWhiteListTmp.length(); i++) {
                    currencyWhiteList.add(currencyWhiteListTmp.getString(i));
                }
            }
        }
        if (finalConfig.has("is_trying_start_googleservice")) {
            isTryingStartGoogleService  = finalConfig.getBoolean("is_trying_start_googleservice");
        }

        // Replaces any earlier test list. Entries are kept as raw "uid=productId" strings and
        // split each time isTestNonConsumpCancelProduct runs.
        if (finalConfig.has("test_nonconsume_cannel")){
            JSONArray testNonConsumeCannel = finalConfig.getJSONArray("test_nonconsume_cannel");
            testNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < testNonConsumeCannel.length(); i++) {
                testNonConsumeCannelList.add(testNonConsumeCannel.getString(i));
            }
        }
        String paymentServerUrlBackUp = null;
        if (finalConfig.has("payment_server_url_backup")){
            paymentServerUrlBackUp = finalConfig.getString("payment_server_url_backup");
        }

        if(finalConfig.has("send_facebook_purchase")) {
            isFacebookPurchaseLogEnabled = finalConfig.getBoolean("send_facebook_purchase");
        }

        // Read after send_facebook_purchase, so a log_purchase.facebook.enable value overrides it.
        // The white list is kept as JSON text because isSendFbPurchaseLog looks for a quoted uid
        // inside that text.
        if (finalConfig.has("log_purchase")){
            JSONObject logPurchaseObj = finalConfig.getJSONObject("log_purchase");
            if (logPurchaseObj.has("facebook")){
                JSONObject facebookObj = logPurchaseObj.getJSONObject("facebook");
                isFacebookPurchaseLogEnabled = facebookObj.getBoolean("enable");
                fbLogPurchaseTestList = facebookObj.getJSONArray("white_list").toString();
            }
        }

        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
            String[] urlParts = paymentServerUrl.split("/");
            if (urlParts.length>0) {
                String backUp = paymentServerUrlBackUp;
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isConnected) {
                        //不能连接到域名
                        if (!isConnected && !TextUtils.isEmpty(backUp)) {
                            paymentServerUrl = backUp;
                        }
                    }
                }, urlParts[2]);
            }
        }


        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        // True only after billing setup returned OK. onDestroy sets it back to false.
        return helperStarted;
    }

    @Deprecated
    public void startHelper(){
        // Passing null sends the game straight to onInitializeError with
        // GoogleBillingProductListIsNullFormGame.
        startHelper(null);
    }

    /**
     * 初始化google服务
     * @param productIds
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void startHelper(final List<String> productIds) {
        // The checks run in this order: delegate, product list, network, logged-in user, Play
        // services. A missing delegate throws; each other failure calls onInitializeError and
        // returns before any billing client is built.
        Activity currentActivity = ContextUtils.getCurrentActivity();
        // The delegate is fetched from ObterexPayment once and then kept. A delegate set on
        // ObterexPayment later does not replace one already held here.
        if (null==delegate) {
            delegate = ObterexPayment.getInstance().getDelegate();
        }
        if(null==delegate){
            //如果在google iap开始之前没有设置回调，抛出错误
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("startHelper")
                    .eTag("payment-call-init")
                    .logs("please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this); ")
                    .build());
            throw new IllegalArgumentException("please call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
        }
        if(productIds==null) {
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+ObterexError.GoogleBillingProductListIsNullFormGame.toJsonString(),0);
            delegate.onInitializeError(ObterexError.GoogleBillingProductListIsNullFormGame);// 没有传递合法的商品列表
            return;
        } else {
            // The list is stored before the network and login checks, so a later failure still
            // leaves these ids in place for any retry.
            mProductIdsFromGame = productIds;
        }
        if(!SystemUtil.isNetworkConnected()){
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+ObterexError.GoogleIabConnectionFailed.toJsonString(),0);
            delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            return;
        }

        if (ContextUtils.getCurrentUser() == null) {
            ObterexError error = ObterexError.InitGoogleIabFailedUnLogin;
            delegate.onInitializeError(error);
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
            return;
        }
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // This status code is passed on to popGoogleServiceUnableError, where it decides whether
        // an error dialog can resolve the problem.
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(currentActivity);
        if (googleApiAvailability.isGooglePlayServicesAvailable(currentActivity)!= ConnectionResult.SUCCESS){
            // The availability request has to run on the UI thread of the current activity. A
            // successful task goes on to createBillingClient; a failed one reports the unavailable
            // error.
            if (isTryingStartGoogleService) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleApiAvailability.makeGooglePlayServicesAvailable(currentActivity).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            mLogUtil.logToTerminal(mLogUtil
                                                    .setBuilder()
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d)
                                                    .methodName("startHelper")
                                                    .eTag("payment-system-callback-init")
                                                    .eventParams(productIds.toString())
                                                    .currentState("success")
                                                    .logs("makeGooglePlayServicesAvailable success" )
                                                    .build());
                                            createBillingClient(currentActivity);
                                        } else {
                                            Exception exception = task.getException();
                                            mLogUtil.logToTerminal(mLogUtil
                                                    .setBuilder()
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.e)
                                                    .methodName("startHelper")
                                                    .eTag("payment-system-callback-init")
                                                    .eventParams(productIds.toString())
                                                    .currentState("fail")
                                                    .logs("makeGooglePlayServicesAvailable Failure :" + (exception!=null?exception.getMessage():"null") )
                                                    .build());
                                            popGoogleServiceUnableError(currentActivity, googleApiAvailability, status);
                                        }

                                    }
                                });

                    }
                });
            }
            // Reports the unavailable error to the delegate right away. When
            // isTryingStartGoogleService is set, the task scheduled above can still finish later
            // and create the billing client.
            popGoogleServiceUnableError(currentActivity, googleApiAvailability, status);
        } else {
            createBillingClient(currentActivity);
        }
    }

    /**
     * 初始化google服务
     * @param currentActivity
     */
    private void createBillingClient(Activity currentActivity) {
        // Registers this object as the purchases listener, so billing flow results reach
        // onPurchasesUpdated. enablePendingPurchases lets purchases that are still pending be
        // delivered. The client is stored in the static field, so each call replaces the previous
        // client.
        billingClient = BillingClient.newBuilder(currentActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        connectedGoogleService();
    }

    /**
     * 弹出无google服务弹窗
     * @param currentActivity
     * @param googleApiAvailability
     * @param status
     */
    private void popGoogleServiceUnableError(Activity currentActivity, GoogleApiAvailability googleApiAvailability, int status) {
        // Starts from DeviceUnSupportGoogleService. The more specific
        // GoogleServiceUnavailableToPurchase is used, and a Play services dialog with request code
        // 2404 is shown, only when trying to start services is enabled and the status can be
        // resolved by the user.
        ObterexError error = ObterexError.DeviceUnSupportGoogleService;
        if (isTryingStartGoogleService && googleApiAvailability.isUserResolvableError(status)){
            googleApiAvailability.getErrorDialog(currentActivity, status, 2404).show();
            error = ObterexError.GoogleServiceUnavailableToPurchase;
        }
        delegate.onInitializeError(error);//当前设备不支持google play service 服务
        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("popGoogleServiceUnableError")
                .eTag("payment-system-callback-init")
                .eventParams(mProductIdsFromGame.toString())
                .currentState("fail")
                .errorCode(error.getErrCode())
                .logs("google service is not availability:" + error.toJsonString())
                .build());
        VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
    }

    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIds) {
        //开发者支持的nonConsump
        if (mNonConsumpProductIdsFromGame !=null && mNonConsumpProductIdsFromGame != productIds){
            mNonConsumpProductIdsFromGame.clear();
        }
        mNonConsumpProductIdsFromGame =productIds;
    }

    /**
     * 判断是否为非消耗品，未调用前为consume流程
     * @param productid
     * @return
     */
    private boolean isNonConsumpProduct(String productid){
        // Uses a plain equality scan. A null or empty list gives false, so the product is treated
        // as consumable.
        if (mNonConsumpProductIdsFromGame!=null && mNonConsumpProductIdsFromGame.size()>0){
            for (String pid:mNonConsumpProductIdsFromGame) {
                if (pid.equals(productid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是为consume类型商品，未调用为consume流程
     * @param productid
     * @return
     */
    private boolean isTestNonConsumpCancelProduct(String productid){
        if (testNonConsumeCannelList!=null && testNonConsumeCannelList.size()>0){
            // Needs a logged-in user. Example: the entry "u1=gem_100" matches only when the
            // current uid is u1 and productid is gem_100. An entry for another user is skipped
            // even when its product matches.
            String uid = ContextUtils.getCurrentUser().getUid();
            for (String pid:testNonConsumeCannelList) {
                String[] split = pid.split("=");
                if (split[0].equals(uid)) {
                    if (split[1].equals(productid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void connectedGoogleService() {
        // Rebuilds the client from the current activity when none exists, for example after
        // onDestroy cleared it.
        if(billingClient==null){
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .eTag("payment-system-callback-init")
                    .eventParams(mProductIdsFromGame.toString())
                    .currentState("fail")
                    .logs("[diandian error] google iab reconnect billingClient" )
                    .build());
            billingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            if (null==billingClient){
                delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+ObterexError.InitGoogleIabFailed.toJsonString(),0);
                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(mProductIdsFromGame.toString())
                        .currentState("fail")
                        .errorCode(ObterexError.InitGoogleIabFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null" )
                        .build());
                return;
            }
        }
        // A client that is already connected goes straight to the detail queries. Otherwise
        // startConnection runs on a new thread, and the result arrives in mBillingListener, which
        // starts those queries on OK.
        if (billingClient.isReady()) {
            requestSKUDetails();
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(mBillingListener);
                    }
                }).start();
            }catch (Exception e) {
                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(mProductIdsFromGame.toString())
                        .currentState("fail")
                        .errorCode(ObterexError.GoogleIabConnectionFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:" + e.getMessage() )
                        .build());
                VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+ObterexError.GoogleIabConnectionFailed.toJsonString(),0);

                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * Receives the outcome of startConnection. Only an OK result moves the helper on to loading
     * product details and allowing purchases.
     */
    private BillingClientStateListener mBillingListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            final int responseCode = billingResult.getResponseCode();
            // helperStarted becomes true right after the detail threads start, so buy can pass its
            // started check before the details arrive. buy's separate skuDetails checks cover that
            // gap.
            if (responseCode == BillingResponseCode.OK) {
                // request SKUDetails for initialized.
                requestSKUDetails();
                helperStarted = true;
            } else {
                // The error is built on the UI thread. Four response codes map to specific errors.
                // Any other code keeps the generic error made from the debug message and code, in
                // the form "google service connection failed:<message> (<code>)", and that text is
                // also attached as the extra.
                ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errMsg = String.format("google service connection failed:%s (%d)",billingResult.getDebugMessage(), responseCode);
                        ObterexError error = ObterexError.createNewError(errMsg);
                        switch (responseCode) {
                            case BillingResponseCode.BILLING_UNAVAILABLE:
                                error= ObterexError.GoogleBillingUnavailableOnDevice;
                                break;
                            case BillingResponseCode.SERVICE_UNAVAILABLE:
                                error= ObterexError.GoogleServiceUnavailableToPurchase;
                                break;
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                                error = ObterexError.GoogleBillingServiceDisConnect;
                                break;
                            case BillingResponseCode.SERVICE_TIMEOUT:
                                error = ObterexError.GoogleBillingServiceTimeOut;
                                break;
                        }
                        error.setExtra(errMsg);
                        mLogUtil.logToTerminal(mLogUtil
                                .setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .methodName("onBillingSetupFinished")
                                .eTag("payment-system-callback-init")
                                .eventParams(mProductIdsFromGame.toString())
                                .currentState("fail")
                                .errorCode(error.getErrCode())
                                .logs(error.toJsonString())
                                .build());
                        VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
                        delegate.onInitializeError(error);

                    }
                });
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Reports the disconnect as an initialize error. No reconnect is attempted here; a new
            // startHelper call builds the connection again.
            ObterexError error = ObterexError.GoogleBillingServiceDisConnect;
            delegate.onInitializeError(error);
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);

            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onBillingServiceDisconnected")
                    .eTag("payment-system-callback-init")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
        }
    };

    private void requestSKUDetails() {
        // This default error is reported when the game's product list is null or empty.
        ObterexError error = ObterexError.GoogleBillingProductListIsNullFormGame;
        if(mProductIdsFromGame!=null && mProductIdsFromGame.size()>0 ) {
            // A client that is not ready gets GoogleBillingClientIsNull instead of a query,
            // because querySkuDetailsAsync needs a connected client.
            if (billingClient == null || !billingClient.isReady()) {
                error = ObterexError.GoogleBillingClientIsNull;
                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("requestSKUDetails")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(mProductIdsFromGame.toString())
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(error.toJsonString())
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
                delegate.onInitializeError(error);
                return;
            }
            //请求商品详情，消耗商品
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The array is reset before both queries start, so it holds only this round's
                    // details. Both queries send the same id list, and an id that does not belong
                    // to a type is simply missing from that type's answer.
                    mProductDetails = new JSONArray();
                    requestDetailFromType(mProductIdsFromGame, SkuType.INAPP);
                    requestDetailFromType(mProductIdsFromGame, SkuType.SUBS);


                }
            }).start();
            return;
        }
        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("requestSKUDetails")
                .eTag("payment-system-to-sdk-callback-buy")
                .currentState("fail")
                .errorCode(error.getErrCode())
                .logs(error.toJsonString())
                .build());
        VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
        delegate.onInitializeError(error);

    }
    /**
     * Runs one async detail query for one product type. Each OK answer merges its details into
     * skuDetails and mProductDetails, counts toward the two-answer success report, and then starts
     * a recovery pass for unfinished purchases of that type.
     */
    private void requestDetailFromType(List<String> skus, final String skuType) {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skus).setType(skuType);
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetails == null) {
                                skuDetails = new HashMap<>();
                            }
                            mLogUtil.logToTerminal(mLogUtil
                                    .setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("requestDetailFromType")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(skuDetailsList.toString())
                                    .currentState("success")
                                    .logs(String.format("Retrieved %s products information, responseCode %d\n  count: %s",
                                            skuType.equals(SkuType.INAPP) ? "in-app" : "subscription", responseCode, skuDetailsList.size()))
                                    .build());

                            // Example: with the white list ["USD","EUR"], a first product priced
                            // in "JPY" sets isInValideCount to false. From then on every buy call
                            // fails with UnsuccessfulPaymentCurrencyUnAvailable.
                            if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0) {

                                String priceCurrencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                if (!currencyWhiteList.contains(priceCurrencyCode)) {
                                    isInValideCount = false;
                                }
                            }
                            // Later entries overwrite earlier ones with the same sku in
                            // skuDetails. Each raw JSON is also appended for the game, and a parse
                            // failure skips only that array entry.
                            for (SkuDetails detail : skuDetailsList) {
                                skuDetails.put(detail.getSku(), detail);
                                try {
                                    mProductDetails.put(new JSONObject(detail.getOriginalJson()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Trace: if the INAPP answer arrives first, the count goes to 1 and
                            // nothing is reported; the SUBS answer makes it 2 and reports the
                            // combined array. The counter is then replaced with a new zero so the
                            // next round counts again. A failed answer is not counted, so success
                            // is not reported for that round.
                            if (detailResponseCount.incrementAndGet()>=2) {
                                VerificationUtils.FunctionSendToPc("result","payment onInitializeSuccess:"+mProductDetails.toString(),1);
                                delegate.onInitializeSuccess(mProductDetails);
                                detailResponseCount =new AtomicInteger(0);
                            }
                            // Passes false for isFromCheck, so this pass replays unfinished
                            // purchases but does not deliver onCheckOnGoingSubscriptOrder.
                            checkOngoingPurchases(skuType, false);

                        } else {
                            String debugMessage = billingResult.getDebugMessage();

                            // The extra is attached to the shared InitGoogleIabFailed error
                            // object, so it carries this response code and message until something
                            // sets a new extra.
                            ObterexError error = ObterexError.InitGoogleIabFailed;
                            error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s",responseCode, TextUtils.isEmpty(debugMessage)?"null":debugMessage));
                            mLogUtil.logToTerminal(mLogUtil
                                    .setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("requestDetailFromType")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(skuDetailsList!=null?skuDetailsList.toString():null)
                                    .currentState("fail")
                                    .errorCode(error.getErrCode())
                                    .logs(error.toJsonString())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
                            delegate.onInitializeError(error);
                        }

                    }
                });
    }

    /**
     * 查看是否有未消费的消耗品
     * @param type
     * @param isFromCheck
     */
    private void checkOngoingPurchases(final String type, final boolean isFromCheck) {
        // Does nothing when the client is not ready. queryPurchases is a synchronous call, so it
        // runs on a new thread. Each pass either hands unfinished purchases to sendRequest or
        // records them in onGoingOrders, and mOngoingPassCount decides when the collected list
        // goes to the game.
        if (billingClient!=null && billingClient.isReady()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
                    // The SUBS and INAPP passes of one check run on separate threads and share
                    // this array. onCheckOnGoingSubscriptOrders creates it first, so each check
                    // starts empty.
                    if (onGoingOrders==null) {
                        onGoingOrders = new JSONArray();
                    }
                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    if (purchases != null && purchases.size()>0) {
                        // For subscriptions, only acknowledged ones are recorded as "sub" orders
                        // with product id, order id and purchase time. Unacknowledged ones are
                        // handled by the loop below.
                        if (type.equals(SkuType.SUBS)) {
                            for (Purchase purchase : purchases) {
                                if (purchase.isAcknowledged()) {
                                    JSONObject orderJson = new JSONObject();
                                    try {
                                        orderJson.put("product_id", purchase.getSku());
                                        orderJson.put("transaction_id", purchase.getOrderId());
                                        orderJson.put("create_ts", purchase.getPurchaseTime());
                                        orderJson.put("product_type", "sub");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    onGoingOrders.put(orderJson);
                                }
                            }
                            //订阅是预处理数据，没有其他回调流程。需要库存里还有未consume 商品，直接返回订阅数据
                            if (mNonConsumpProductIdsFromGame != null &&
                                    mNonConsumpProductIdsFromGame.size()>0 ||
                                    !isFromCheck ||
                                    mOngoingPassCount==null ||
                                    mOngoingPassCount.get()<=0) {
                                if(mOngoingPassCount!=null) {
                                    mOngoingPassCount.incrementAndGet();
                                }
                            } else {
                                mLogUtil.logToTerminal(mLogUtil
                                        .setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("checkOngoingPurchases")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .eventParams(type)
                                        .logs(String.format("NOT UNFINISH SKU : %s", type))
                                        .build());
                                VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:"+onGoingOrders.toString(),1);
                                delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                                return;
                            }

                        }
                        // Each purchase found here has not finished the flow, so it is either sent
                        // for server verification again or recorded for the game.
                        for (Purchase purchase : purchases) {
                            mLogUtil.logToTerminal(mLogUtil
                                    .setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(type)
                                    .logs(String.format("UNFINISH SKU:%s,type:%s", purchase.toString(),type))
                                    .build());
                            String sku = purchase.getSku();
                            SkuDetails sdDetails = skuDetails.get(sku);
                            // Needs skuDetails to be filled; a product with no details, or a
                            // subscription, is sent again only when it is purchased but not yet
                            // acknowledged. Pending or already acknowledged ones are skipped,
                            // since there is nothing left to finish for them.
                            if (sdDetails == null || !sdDetails.getType().equals(SkuType.INAPP)) {
                                //已支付但未确认的订阅商品需要正常走支付流程
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                    sendRequest(purchase, true);
                                }
                                continue;
                            }
                            //判断是否是unclaimed订阅商品，如果进入支付后自动取消，导致未consume的订阅商品
                            if (isNonConsumpProduct(sku) && purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(sku)) {
                                mLogUtil.logToTerminal(mLogUtil
                                        .setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("checkOngoingPurchases")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .eventParams(type)
                                        .logs(String.format("UNCONSUME SKU:%s,type:%s", purchase.toString(),type))
                                        .build());
                                JSONObject orderJson = new JSONObject();
                                try {
                                    orderJson.put("product_id", purchase.getSku());
                                    orderJson.put("create_ts", purchase.getPurchaseTime());
                                    orderJson.put("product_type", "nonconsume");
                                    onGoingOrders.put(orderJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                continue;

                            } else {
                                sendRequest(purchase, true);//消耗品都需要走正常支付流程
                                continue;
                            }
                        }
                        // Counts this pass and delivers only if the other pass has counted
                        // itself, so the game gets the list once both types have been read.
                        if (isFromCheck && mOngoingPassCount != null && mOngoingPassCount.getAndIncrement()>0) {
                            ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUtil.logToTerminal(mLogUtil
                                            .setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("checkOngoingPurchases")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .eventParams(type)
                                            .logs("onGoingOrders:"+onGoingOrders.toString())
                                            .build());
                                    VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:"+onGoingOrders.toString(),1);
                                    delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                                }
                            });
                        }
                    } else {
                        mLogUtil.logToTerminal(mLogUtil
                                .setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("checkOngoingPurchases")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .eventParams(type)
                                .logs(String.format("NOT UNFINISH SKU : %s", type))
                                .build());
                        //订阅需要单独回调
                        if (isFromCheck && mOngoingPassCount != null && mOngoingPassCount.get()>0) {
                            VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:"+onGoingOrders.toString(),1);
                            delegate.onCheckOnGoingSubScriptOrder(onGoingOrders);
                        } else if (mOngoingPassCount!=null) {
                            mOngoingPassCount.incrementAndGet();
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * onCheckOnGoingSubscriptOrders replaces this array. Passes started by requestDetailFromType
     * also append to it once it exists, so entries from those passes stay until the next check.
     */
    private JSONArray onGoingOrders = null;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK result with a purchase list counts as paid. Every other outcome, including OK
        // with a null list, goes to the error branch.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            if (purchasingList==null) {
                purchasingList = new HashMap<>();
            }
            for (Purchase purchase : purchases) {
                UserInfo currentUser = ContextUtils.getCurrentUser();
                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(purchase.toString())
                        .logs(String.format("PAYSECCESS:%s, fpid:%s", purchase.toString(), null == currentUser ? "null" : currentUser.getUid()))
                        .build());

                // Stored by token so consume or acknowledge can remove exactly this purchase
                // later.
                purchasingList.put(purchase.getPurchaseToken(), purchase);
                // The first cargo row for the sku, as the database returns it, gets this
                // purchase's token and the server id from the last buy. When no row exists, a new
                // one is written from the static cargo, so sendRequest can find the cargo by
                // token.
                List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
                if (null != payThroughCargos && payThroughCargos.size() > 0) {
                    PayThroughCargo throughCargoTmp = payThroughCargos.get(0);
                    throughCargoTmp.setPurchase_token(purchase.getPurchaseToken());
                    throughCargoTmp.setServer_id(requestServerId);
                    ObterexDBInstance.getInstance().addPayThroughCargo(throughCargoTmp);

                }else {
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setSku_id(purchase.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    payThroughCargo.setServer_id(requestServerId);
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }

                sendRequest(purchase, true);
            }
        } else {
            // Built from the last buy's product and cargo, since a failed result carries no
            // purchase to read them from.
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(mBuyProductid,throughCargo);
            ObterexError error = ObterexError.GoogleIabFailedToBuy;
            // A user cancel returns early with its own error, and it skips the logPayment call
            // made for other failures.
            if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                error = ObterexError.GoogleIabUserCanceled;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);//用户取消购买
                VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);

                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(purchases != null ? purchases.toString() : null)
                        .errorCode(error.getErrCode())
                        .logs("Google billing USER_CANCELED")
                        .build());
                ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
                return;
            }

            // Codes without their own error keep the shared GoogleIabFailedToBuy object.
            // FEATURE_NOT_SUPPORTED and unknown codes only add the code as the extra.
            switch (responseCode) {
                case BillingResponseCode.BILLING_UNAVAILABLE:
                    error = ObterexError.GoogleBillingUnavailableOnDevice;
                    break;
                case BillingResponseCode.SERVICE_UNAVAILABLE:
                    error = ObterexError.GoogleServiceUnavailableToPurchase;
                    break;
                case BillingResponseCode.SERVICE_DISCONNECTED:
                    error = ObterexError.GoogleBillingServiceDisConnect;
                    break;
                case BillingResponseCode.ITEM_UNAVAILABLE:
                    error = ObterexError.GoogleIabItemUnavailable;
                    break;
                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    error = ObterexError.GoogleIabAlreadyOwned;
                    break;
                case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED",responseCode));
                    break;
                case BillingResponseCode.SERVICE_TIMEOUT:
                    error = ObterexError.GoogleBillingServiceTimeOut;
                    break;
                default:
                    error.setExtra("errorcode:"+responseCode);
                    break;

            }
            error.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("onPurchasesUpdated")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(purchases != null ? purchases.toString() : null)
                    .errorCode(error.getErrCode())
                    .logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()))
                    .build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            delegate.onPurchaseError(error);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error_original", "google");
                jsonObject.put("errorMessage", error.toJsonString());
                jsonObject.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, jsonObject);

        }
    }

    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void buy(String productId, String throughCargo) {
        buy(productId, null, throughCargo);
    }

    /**
     * Checks run in this order: login, client ready, currency allowed, helper started, details
     * loaded, product known. Each failure sets the payment error, notifies the delegate and
     * returns, so the billing flow starts only when all six pass.
     */
    public void buy(final String productId, String serverId, final String throughCargo) {

        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                .logs(String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId, serverId, throughCargo))
                .build());

        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId,throughCargo);
        UserInfo currentUser = ContextUtils.getCurrentUser();
        if(currentUser == null) {
            ObterexError error = ObterexError.UnsuccessfulPaymentUnLogin;//未登录不能进行购买
            error.setPaymentError(paymentError);
            delegate.onPurchaseError(error);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            return;
        }
        if(billingClient==null||!billingClient.isReady()){
            ObterexError error = ObterexError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);
            delegate.onPurchaseError(error);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),currentUser !=null?currentUser.getUid():"null"))
                    .build());
            return;
        }

        if (!isInValideCount) {
            ObterexError error = ObterexError.UnsuccessfulPaymentCurrencyUnAvailable;
            error.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),currentUser !=null?currentUser.getUid():"null"))
                    .build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            delegate.onPurchaseError(error);
            return;
        }
        if (!helperStarted) { // initialize() has not called or has not finished.
            ObterexError error =ObterexError.GoogleIabFailedToBuy;
            error.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),currentUser !=null?currentUser.getUid():"null"))
                    .build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            delegate.onPurchaseError(error);
            return;
        }
        if (skuDetails == null || skuDetails.size() <= 0) {
            ObterexError error =ObterexError.GoogleBillingRequestSKUDetailListIsNull;
            error.setPaymentError(paymentError);
            error.setExtra("request skudetail list is empty");
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),currentUser !=null?currentUser.getUid():"null"))
                    .build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            delegate.onPurchaseError(error);
            return;
        }

        SkuDetails skuDetailst = skuDetails.get(productId);
        if (skuDetailst == null) {
            ObterexError error = ObterexError.GoogleBillingBuyingSKUNotInDetailList;
            error.setPaymentError(paymentError);
            error.setExtra("request productid is not in productids,please check productid params");
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Google billing fail:%s,uid:%s", error.toJsonString(),currentUser !=null?currentUser.getUid():"null"))
                    .build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            delegate.onPurchaseError(error);
            return;
        }
        // The server id, product and cargo are kept in fields and the static. onPurchasesUpdated
        // and sendRequest fall back on them when a purchase has no stored row.
        this.requestServerId = serverId;
        mBuyProductid =  productId;
        ObterexGoogleiabHelper.throughCargo = throughCargo;
        // Rows for this sku that have no purchase token belong to earlier buys that never returned
        // a purchase, so they are removed before the new row is added. Rows that already have a
        // token stay, because sendRequest looks them up by token until the server confirms the
        // purchase.
        if (!TextUtils.isEmpty(throughCargo)) {
            List<PayThroughCargo> payThroughCargos  = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (null!=payThroughCargos && payThroughCargos.size()>0) {
                for (PayThroughCargo payThroughCargo : payThroughCargos) {
                    if (TextUtils.isEmpty(payThroughCargo.getPurchase_token())) {
                        ObterexDBInstance.getInstance().deletePayThroughCargoByObject(payThroughCargo);

                        mLogUtil.logToTerminal(mLogUtil
                                .setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("buy")
                                .eTag("payment-sdk-to-game-callback-buy")
                                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, throughCargo))
                                .logs("buy with clear PayThroughCargo= "+payThroughCargo.toString())
                                .build());
                    }
                }
            }
            PayThroughCargo newCargo = new PayThroughCargo();
            newCargo.setSku_id(productId);
            newCargo.setThrough_cargo(throughCargo);
            newCargo.setServer_id(requestServerId);
            ObterexDBInstance.getInstance().addPayThroughCargo(newCargo);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetailst = skuDetails.get(productId);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailst)
                        .setObfuscatedAccountId(mUid)
                        .setObfuscatedProfileId(throughCargo)
                        .build();

                // This call opens the billing screen. The result arrives asynchronously in
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
            }
        }).start();

    }

    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseDataJson) {
        String purchaseType = SkuType.INAPP;
        if (type==0) {
            purchaseType = SkuType.SUBS;
        }
        try {
            JSONObject purchaseDataJosnObject = new JSONObject(purchaseDataJson);
            String signature = purchaseDataJosnObject.getString("signature");
            if (purchaseDataJosnObject.has("signature")) {
                purchaseDataJosnObject.remove("signature");
                purchaseDataJosnObject.remove("type");//remove extra key
                String jsonPurchaseInfo = purchaseDataJosnObject.toString();
                mLogUtil.logToTerminal(mLogUtil
                        .setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs("jsonPurchaseInfo:" + jsonPurchaseInfo)
                        .build());
                sendRequest(new Purchase(jsonPurchaseInfo, signature), false);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one purchase to the payment server for verification. Attempts are counted per Purchase
     * in resendCounter. A status 1 answer with isNeedCallback set deletes the cargo row and moves
     * on to consume or acknowledge. Network failures and unparseable answers call this method
     * again until RESEND_TIME is reached.
     */
    private void sendRequest(Purchase purchase, final boolean isNeedCallback) {

        int count = 0;
        if (resendCounter.containsKey(purchase)) {
            count = resendCounter.get(purchase);
        }
        UserInfo user = ContextUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
        if (count == RESEND_TIME) {
            ObterexError error = ObterexError.FailedToConnectPaymentServer;
            error.setPaymentError(new ObterexError.PaymentError(purchase.getSku(),throughCargo));
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s",error.toJsonString(),user !=null?user.getUid():"null"))
                    .build());
            resendCounter.remove(purchase);
            if(delegate != null){
                delegate.onPurchaseError(error);
            }
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            return;
        }
        // The incremented count is stored before the request is sent, so a retry from either
        // failure listener sees this attempt.
        resendCounter.put(purchase, ++count);
        final String sku = purchase.getSku();
        final String signature = purchase.getSignature();
        final String sdt = purchase.getOriginalJson();
        String through_Cargo = throughCargo;
        String serverIdTmp = requestServerId;
        List<PayThroughCargo> throughCargoListByPT = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        if(null != throughCargoListByPT && throughCargoListByPT.size()>0) {
            PayThroughCargo payThroughCargo = throughCargoListByPT.get(0);
            if (!TextUtils.isEmpty(payThroughCargo.getThrough_cargo())) {
                through_Cargo = payThroughCargo.getThrough_cargo();
            }
            if (!TextUtils.isEmpty(payThroughCargo.getServer_id())) {
                serverIdTmp = payThroughCargo.getServer_id();
            }
        } else{
            List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (null != payThroughCargos && payThroughCargos.size() > 0) {
                PayThroughCargo payThroughCargo = payThroughCargos.get(0);
                if (!TextUtils.isEmpty(payThroughCargo.getThrough_cargo())) {
                    through_Cargo = payThroughCargo.getThrough_cargo();
                }
                if (!TextUtils.isEmpty(payThroughCargo.getServer_id())) {
                    serverIdTmp = payThroughCargo.getServer_id();
                }
            }
        }

        String aid = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        HashMap parameters = new HashMap<>();
        parameters.put("appid", paymentAppId);
        parameters.put("uid", TextUtils.isEmpty(aid)?ContextUtils.getCurrentUser().getUid():aid);
        parameters.put("product_id", sku);

        parameters.put("signature", signature);
        parameters.put("signed_data", sdt);

        String cid = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        if(!TextUtils.isEmpty(cid)){
            through_Cargo = cid;
        }
        if (!TextUtils.isEmpty(through_Cargo)) {
            parameters.put("through_cargo", through_Cargo);
        }
        if (!TextUtils.isEmpty(googlePublisher)) {
            parameters.put("google_publisher", googlePublisher);
        }
        if (!TextUtils.isEmpty(serverIdTmp)) {
            parameters.put("appservid", serverIdTmp);
        }
        if (skuDetails.containsKey(sku)) {
            // Converts micros to units as a double. Example: 4990000 micros gives 4990000.0 /
            // 1000000 = 4.99, sent as "4.99". Amount and currency are sent only when details for
            // the sku are loaded.
            parameters.put("amount", String.valueOf(Double.valueOf(Double.valueOf(skuDetails.get(sku).getPriceAmountMicros()) / (1000 * 1000))));
            parameters.put("currency_code", skuDetails.get(sku).getPriceCurrencyCode());
        }

        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + parameters.toString())
                .build());
        // The URL is read once here. A backup swap made later by initialize's ping does not change
        // this request's monitoring data.
        final String url = paymentServerUrl;
        final String rumServiceUrl = paymentServerUrl;
        final String rumRequestId = DeviceUtils.createUuid();
        final long rumRequestTs = System.currentTimeMillis();
        VerificationUtils.RequestUrlSendToPc(parameters.toString(),url,1);
        final String finalThrough_Cargo = through_Cargo;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // Only status 1 counts as verified. Any other status reports
                    // UnsuccessfulPaymentResponsedata with the whole response as extra, and it is
                    // not retried.
                    if (status == 1) {
                        JSONObject data = response.getJSONObject("data");
                        mLogUtil.logToTerminal(mLogUtil
                                .setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(parameters.toString())
                                .currentState("success")
                                .logs("Request sent, try to consume purchase" + data.toString())
                                .build());
                        if (isNeedCallback) {
                            // The cargo row is deleted before consume starts, because the cargo
                            // value has already been passed along as finalThrough_Cargo.
                            ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                            consumePurchase(purchase, data, finalThrough_Cargo);
                        }
                    } else {
                        ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(),throughCargo);
                        ObterexError error = ObterexError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentError);
                        mLogUtil.logToTerminal(mLogUtil
                                .setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(parameters.toString())
                                .currentState("fail")
                                .errorCode(error.getErrCode())
                                .logs(String.format("Google iab Failed to send request from dd payment server ,status:%d--sku:%s--orderid:%s---through_cargo:%s --- uid:%s",status,purchase.getSku(),purchase.getOrderId(),finalThrough_Cargo,user !=null?user.getUid():"null"))
                                .build());
                        if (response!=null){
                            error.setExtra( response.toString());
                        }
                        if (delegate!=null){
                            delegate.onPurchaseError(error);
                        }
                        VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
                    }
                    // Runs after any parsed answer, success or not, so a later sendRequest for the
                    // same purchase starts counting from zero.
                    resendCounter.remove(purchase);
                } catch (JSONException e) {
                    mLogUtil.logToTerminal(mLogUtil
                            .setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(parameters.toString())
                            .currentState("fail")
                            .logs("Send request failed, try to re-send")
                            .build());
                    e.printStackTrace();
                    // A parse failure keeps the counter, so this retry counts toward RESEND_TIME.
                    sendRequest(purchase, isNeedCallback);
                }finally {
                    long responseTS = System.currentTimeMillis();
                    int latency = (int) (responseTS - rumRequestTs);
                    int responseSize = response.length();
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl, "success", latency, 0,
                            responseSize, "", rumRequestId, "sdk", rumRequestTs, responseTS, response!=null?response.toString():"null");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil
                        .setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-buy")
                        .eventParams(parameters.toString())
                        .currentState("fail")
                        .logs("Send request failed, try to re-send\n,detail:" + error.getMessage())
                        .build());
                // The retry is queued before the failure is traced, and it shares the attempt
                // count with the other retry path.
                sendRequest(purchase, isNeedCallback);
                long responseTS = System.currentTimeMillis();
                int latency = (int) (responseTS - rumRequestTs);
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", rumServiceUrl, "failure", latency, 0,
                        0, "", rumRequestId, "sdk", rumRequestTs, responseTS,String.format("failure:%s",error.toString()));
            }
        };

        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, parameters, listener, errorListener);
        NetworkUtils.add(request);
    }


    private void consumePurchase(final Purchase purchase, final JSONObject data, final String throughCargo) {
        // Consume and acknowledge both need a connected client. Without one the purchase stays
        // unfinished in Google Play and can come back through a recovery pass.
        if (billingClient == null || !billingClient.isReady()) {
            ObterexError.PaymentError paymentError = new ObterexError.PaymentError(purchase.getSku(),throughCargo);
            ObterexError error = ObterexError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("consumePurchase")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs("consumePurchase failed:"+error.toJsonString())
                    .build());
            delegate.onPurchaseError(error);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String skuId = purchase.getSku();
                // A product without cached details is only acknowledged, as the recovery pass
                // treats it.
                String type = skuDetails.containsKey(skuId) ? skuDetails.get(skuId).getType() : SkuType.SUBS;
                if (type.equals(SkuType.INAPP)&&!isNonConsumpProduct(skuId)) {
                    consumeInApp(purchase, data, throughCargo);
                } else {
                    //订阅必需Acknowledge， unclaimed：nonconsume清楚逻辑
                    if (isTestNonConsumpCancelProduct(skuId)) {
                        consumeInApp(purchase, data, throughCargo);
                        return;
                    }
                    consumeSubscription(purchase, data, throughCargo);
                }
            }
        }).start();

    }

    private void sendPurchaseLogToFacebook(String productId) {
        // Price and currency come from cached details, so callers check skuDetails for the product
        // first. The call goes through reflection, so a build without the helper class named in
        // the call only logs the exception.
        String fixedPrice = String.valueOf(Double.valueOf(Double.valueOf(skuDetails.get(productId).getPriceAmountMicros()) / (1000 * 1000)));
        String currencyCode = skuDetails.get(productId).getPriceCurrencyCode();
        try {
            HashMap<String, Object> fbLogParams;
            fbLogParams = new HashMap<String, Object>();
            ReflectionUtils.invokeInstanceMethod("com.obterex.sdk.social.facebook.ObterexFacebookHelper", "logPurchase",
                    new Class[]{String.class,String.class, HashMap.class},
                    new Object[]{fixedPrice, currencyCode, fbLogParams});
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .currentState("success")
                    .logs(String.format("facebook LogPurchase amount:%s,currencyCode:%s,sku:%s",fixedPrice, currencyCode, productId))
                    .build());
        } catch (Exception exception) {
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(productId)
                    .currentState("fail")
                    .logs(String.format("ObterexFacebookHelper module not support(%s)",exception.fillInStackTrace()))
                    .build());
        }
    }

    /**
     * Consuming lets the same INAPP product be bought again. On OK the delegate gets success, the
     * server data is logged with title and type from skuDetails, optional purchase logging runs,
     * and the token leaves purchasingList.
     */
    private void consumeInApp(final Purchase purchase, final JSONObject data, final String throughCargo) {
        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("consumeInApp")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeInApp:"+purchase.getSku())
                .build());

        final String productId = purchase.getSku();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    //已领取

                    String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    // Success goes to the delegate only when the purchase has no account id or its
                    // account id equals the current uid. A purchase tagged with another account is
                    // still consumed, and only the result line and the payment log record it.
                    if (!TextUtils.isEmpty(accountId) && accountId.equals(ContextUtils.getCurrentUser().getUid())) {
                        delegate.onPurchaseSuccess(productId, throughCargo);
                    }else if (TextUtils.isEmpty(accountId)) {
                        delegate.onPurchaseSuccess(productId, throughCargo);
                    }
                    // The result line and the payment log run whatever the account id check
                    // decided.
                    VerificationUtils.FunctionSendToPc("result",String.format("payment onPurchaseSuccess productId:%s,through carog:%s",productId, throughCargo),1);
                    try {
                        data.put("type", "googleiap");
                        SkuDetails details = skuDetails.get(purchase.getSku());
                        data.put("title", details.getTitle());
                        data.put("product_type", details.getType());
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, data,null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isFacebookPurchaseLogEnabled && skuDetails.containsKey(purchase.getSku()) && isSendFbPurchaseLog(data)) {
                        sendPurchaseLogToFacebook(productId);
                    }
                    if(purchasingList!=null &&purchasingList.size()>0 &&purchasingList.containsKey(purchaseToken)) {
                        purchasingList.remove(purchaseToken);
                    }
                }else {
                    String errMsg = billingResult.getDebugMessage();
                    ObterexError.PaymentError paymentError = new ObterexError.PaymentError(productId, throughCargo);
                    ObterexError error = ObterexError.GoogleBillingConsumeForInApp;
                    // The extra is set on the shared GoogleBillingConsumeForInApp object, and the
                    // failure goes both to the delegate and to logPayment.
                    error.setExtra(String.format("consume fail,code:%d,msg:%s",billingResult.getResponseCode(), TextUtils.isEmpty(errMsg)?"":errMsg));
                    error.setPaymentError(paymentError);
                    delegate.onPurchaseError(error);
                    VerificationUtils.FunctionSendToPc("result",String.format("payment onPurchaseError: %s",error.toJsonString()),0);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("error_original", "google");
                        jsonObject.put("errorMessage", error.toJsonString());
                        jsonObject.put("type", "googleiap");
                        jsonObject.put("throughCargo",throughCargo);
                        ObterexSdk.logPayment(purchase.getSku(), "", throughCargo, null, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * 订阅回调处理
     * @param purchase
     * @param data
     * @param throughCargo
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject data, final String throughCargo) {
        mLogUtil.logToTerminal(mLogUtil
                .setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("consumeSubscription")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeSubscription:"+purchase.getSku())
                .build());

        String productId = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();
        boolean unckow = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        if (unckow && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        VerificationUtils.FunctionSendToPc("result",String.format("payment onPurchaseSuccess productId:%s,through carog:%s",productId, throughCargo),1);
                        // Unlike consumeInApp, success here is reported without comparing the
                        // purchase's account id to the current user.
                        delegate.onPurchaseSuccess(productId,throughCargo);
                        try {
                            data.put("type", "googleiap");
                            ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, data,null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The sku must be in skuDetails before sendPurchaseLogToFacebook runs,
                        // since that method reads price and currency from it.
                        if (isFacebookPurchaseLogEnabled && skuDetails.containsKey(purchase.getSku())) {
                            if (isSendFbPurchaseLog(data)) {
                                sendPurchaseLogToFacebook(productId);
                            } else {
                                mLogUtil.logToTerminal(mLogUtil
                                        .setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("consumeSubscription")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .eventParams(purchase.toString())
                                        .logs(String.format("facebook LogPurchase not send sku:%s",productId))
                                        .build());
                            }
                        }
                        if(purchasingList!=null &&purchasingList.size()>0 &&purchasingList.containsKey(purchaseToken)) {
                            purchasingList.remove(purchaseToken);
                        }
                        return;
                    }
                    // Reached only when the acknowledge result is not OK, since the OK branch
                    // returns above.
                    ObterexError error = ObterexError.GoogleBillingConsumeForSub;
                    String msg = billingResult.getDebugMessage();
                    error.setExtra(String.format("consume fail,code:%d,msg:%s",billingResult.getResponseCode(), TextUtils.isEmpty(msg)?"":msg));
                    error.setPaymentError(new ObterexError.PaymentError(purchase.getSku(),throughCargo));
                    delegate.onPurchaseError(error);
                    VerificationUtils.FunctionSendToPc("result",String.format("payment onPurchaseError: %s",error.toJsonString()),0);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("error_original", "google");
                        jsonObject.put("errorMessage", error.toJsonString());
                        jsonObject.put("type", "googleiap");
                        jsonObject.put("throughCargo",throughCargo);
                        ObterexSdk.logPayment(purchase.getSku(), "", throughCargo, null, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 获取未结束订阅商品
     */
    @ApiAnnotation(clazz = "ObterexGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        // A fresh array and a zeroed counter are set before any pass starts, so each check starts
        // from an empty list. The INAPP pass is added only when a non-consume list exists, because
        // recorded unacknowledged INAPP items come only from that list.
        onGoingOrders = new JSONArray();
            //mNonConsumpProductIdsFromGame需在初始化时，为unclaimed商品时调用
            if (mNonConsumpProductIdsFromGame != null) {
                mOngoingPassCount= new AtomicInteger(0);
                checkOngoingPurchases(SkuType.SUBS, true);
                checkOngoingPurchases(SkuType.INAPP, true);// unclaimed的订阅商品，返回在未消费中
            }else {
                mOngoingPassCount= new AtomicInteger(0);
                checkOngoingPurchases(SkuType.SUBS, true);
            }
    }

    @Override
    public void onDestroy() {
        // Ends the connection only when the client is ready. The flag and static client are
        // cleared even if endConnection throws, so the next startHelper builds a new client.
        if (billingClient!=null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            }catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            }finally {
                helperStarted = false;
                billingClient = null;
            }

        }
    }

    /**
     * Non-test orders are always logged. A test order, where is_test is 1, is logged only when the
     * current uid appears quoted in the white-list JSON text; for example, with ["u1","u2"] uid u1
     * matches "\"u1\"". A null list gives false, and a non-numeric is_test is caught and treated
     * as not a test.
     */
    private boolean isSendFbPurchaseLog(JSONObject data){
        int isTest = 0;
        if (data.has("is_test")){
            try {
                if (data.getInt("is_test") == 1) {
                    isTest = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isTest==0) {
            return true;
        }
        String currentFpid = "";
        UserInfo userInfo =ContextUtils.getCurrentUser();
        if (userInfo!=null) {
            currentFpid = userInfo.getUid();
        }

        if (fbLogPurchaseTestList == null) {
            return false;
        }
        if (fbLogPurchaseTestList.contains(String.format("\"%s\"", currentFpid))) {
            mLogUtil.logToTerminal(mLogUtil
                    .setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("isSendFbPurchaseLog")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(data.toString())
                    .logs(String.format("facebook LogPurchase send in the test list uid:%s", currentFpid))
                    .build());

            return true;
        }
        return false;
    }

    @Override
    public void onUserLogin(String uid) {
        if (!TextUtils.isEmpty(uid)){
            mUid = uid;
        }
    }
}
