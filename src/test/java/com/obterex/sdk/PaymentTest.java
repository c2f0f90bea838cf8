/*
 * Tests ObterexGoogleiabHelper against a local StubServer. Every test gets a RUM intake and a
 * PaymentServer, Play services and the store app marked as installed, a helper singleton reset
 * field by field, and a fresh SDK install. The delegate turns callbacks into strings in heard and
 * subscription lists in orders. A Probe module records every onPayment. purchase() builds purchase
 * JSON signed with the md5 of the JSON and KEY. own() puts it into the "play_store_purchases"
 * preferences, and pay() hands it to onPurchasesUpdated. Tests then poll heard, the server's forms
 * and those preferences.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.VerificationTool.VerificationUtils;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.PaymentServer;
import com.obterex.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Google Play payment helper, installed as module Googleiab, on the stand-in store and payment
 * server. A paid purchase is one the test puts in the store and hands to onPurchasesUpdated.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * KEY is both the PaymentServer's key and the secret inside each purchase signature, so the
     * server accepts what purchase() builds and refuses any other signature.
     */
    private static final String KEY = "store-key";
    /**
     * retired_pack is requested but missing from the listing that comes back, which makes it the
     * product buy refuses as not in the detail list.
     */
    private static final List<String> PRODUCTS = List.of("gem_pack_small", "no_ads", "vip_monthly", "retired_pack");
    /**
     * getInstance hands out one shared helper, so start() overwrites its fields before each test.
     */
    private final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    private final CGLogUtil log = new CGLogUtil("test", "PaymentTest");
    /**
     * Callbacks arrive on other threads while the test polls, hence the synchronized lists. The
     * scanning loops also iterate over copies.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONArray> orders = Collections.synchronizedList(new ArrayList<JSONArray>());
    private final List<JSONObject> paymentLogs = new ArrayList<>();
    private JSONArray products;
    private StubServer server;
    private PaymentServer payments;
    private Activity activity;
    private NetworkInfo connected;

    /**
     * Each callback becomes a string such as "bought <product> <cargo>" or "failed <code>", so
     * assertions compare plain strings and last() gives the latest outcome.
     */
    private final ObterexPayment.Delegate delegate = new ObterexPayment.Delegate() {
        public void onInitializeSuccess(JSONArray list) {
            // The list is kept so the listing test can read the product ids and types that were
            // reported.
            products = list;
            heard.add("started");
        }

        public void onInitializeError(ObterexError error) {
            heard.add("init " + error.getErrCode());
        }

        public void onPurchaseSuccess(String productId, String throughCargo) {
            heard.add("bought " + productId + " " + throughCargo);
        }

        public void onPurchaseError(ObterexError error) {
            heard.add("failed " + error.getErrCode());
        }

        public void onCheckOnGoingSubScriptOrder(JSONArray list) {
            orders.add(list);
        }
    };

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.add("/rum", new LogIntake("rum_tag", "rum-key"));
        payments = server.add("/payment", new PaymentServer("pay.app", KEY));
        activity = TestSupport.activity();
        device("com.google.android.gms", true);
        device("com.android.vending", true);
        log.setLog(true);
        // A new process: Robolectric keeps the helper's singleton (and its statics) between tests.
        ObterexGoogleiabHelper blank = new ObterexGoogleiabHelper();
        // Instance fields except mBillingListener take a blank instance's values. Of the static
        // fields, only billingClient and throughCargo are reset, to null; the null target is
        // accepted because those fields are static.
        for (Field field : ObterexGoogleiabHelper.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("mBillingListener")) {
                field.set(helper, field.get(blank));
            } else if (field.getName().equals("billingClient") || field.getName().equals("throughCargo")) {
                field.set(null, null);
            }
        }
        // Install runs last, after both packages are present and the helper is blank.
        install(settings(config()));
    }

    @After
    public void stop() {
        log.setLog(false);
        server.stop();
    }

    private JSONObject config() throws JSONException {
        // This base config names the payment app and server. Tests add one key to it at a time to
        // change a single behavior.
        return new JSONObject().put("payment_app_id", "pay.app").put("payment_server_url", server.url("/payment"));
    }

    private JSONObject settings(JSONObject config) throws Exception {
        return TestSupport.settings(server.url(""), "rum-key").put("Googleiab", config);
    }

    private void install(JSONObject settings) throws Exception {
        ObterexSdk.install(activity, settings);
        ContextUtils.getCurrentUser().setUid("7");
        ObterexPayment.getInstance().setDelegate(delegate);
        // Hears what ObterexSdk.logPayment hands to every module.
        TestSupport.addModule("Probe", new BaseModule() {
            public void initialize(JSONObject config) {
            }

            public void onPayment(String store, String productId, String cargo, JSONObject payment, JSONObject error) {
                paymentLogs.add(payment != null ? payment : error);
            }
        });
    }

    private void device(String app, boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        } else {
            shadowOf(activity.getPackageManager()).removePackage(app);
        }
    }

    /**
     * Switching off saves the current network so switching on can restore it. Calling
     * network(true) before any network(false) would set no network at all.
     */
    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? connected : null);
    }

    /**
     * Starts the helper on the game's products and waits until its checks of owned purchases ran.
     */
    private void startHelper() throws Exception {
        helper.setNonConsumpProductIds(new ArrayList<>(List.of("no_ads")));
        helper.startHelper(PRODUCTS);
        // Waiting for both unfinished-purchase log lines, not just "started", keeps later payments
        // from racing the helper's startup checks of owned inapp and subs purchases.
        TestSupport.await(() -> heard.contains("started") && logged("NOT UNFINISH SKU : inapp") && logged("NOT UNFINISH SKU : subs"));
    }

    private static boolean logged(String text) {
        // ShadowLog's list is copied first, because other threads can add to it during the scan.
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogs())) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the main looper and other threads run for a while.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Each pass runs the tasks queued on the main looper, then sleeps 20 ms for background
            // threads, about 200 ms over the ten passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String last() {
        // This throws on an empty list. It is used only right after calls whose callback has
        // already arrived.
        return heard.get(heard.size() - 1);
    }

    private SharedPreferences store() {
        return activity.getSharedPreferences("play_store_purchases", Context.MODE_PRIVATE);
    }

    /**
     * A purchase signed by the store; a license tester's purchase has purchaseType 0.
     */
    private static Purchase purchase(String productId, String token, boolean tester) throws JSONException {
        JSONObject json = new JSONObject().put("productId", productId).put("orderId", "GPA." + token)
                .put("purchaseToken", token).put("purchaseTime", 1700000000000L)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", false)
                .put("obfuscatedAccountId", "7").put("obfuscatedProfileId", "cargo-" + token);
        if (tester) {
            json.put("purchaseType", 0);
        }
        // The signature is the md5 of the JSON text, ':' and KEY. Replacing it with "forged" makes
        // the server refuse the purchase.
        return new Purchase(json.toString(), DeviceUtils.md5(json + ":" + KEY));
    }

    /**
     * The player paid: the store holds the purchase.
     */
    private Purchase own(Purchase purchase) throws JSONException {
        // The entry is keyed by purchase token. Its presence later means the purchase was not
        // consumed, and its absence means it was. commit writes synchronously, so the entry is
        // visible at once.
        store().edit().putString(purchase.getPurchaseToken(), new JSONObject()
                .put("originalJson", purchase.getOriginalJson()).put("signature", purchase.getSignature()).toString()).commit();
        return purchase;
    }

    /**
     * The billing library hands the paid purchase to the helper.
     */
    private void pay(Purchase purchase) {
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), List.of(purchase));
    }

    /**
     * Subscriptions are listed with product_type "sub" and non-consumables with "nonconsume".
     */
    private boolean ordered(String productId, String type) {
        for (JSONArray list : new ArrayList<>(orders)) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject order = list.optJSONObject(i);
                if (order != null && productId.equals(order.optString("product_id")) && type.equals(order.optString("product_type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startHelperListsBothTypesAndAnUnpaidBuyIsCanceled() throws Exception {
        startHelper();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            listed.add(products.getJSONObject(i).getString("productId") + " " + products.getJSONObject(i).getString("type"));
        }
        // The inapp and subs listings arrive from separate queries, so the ids are sorted before
        // comparing.
        Collections.sort(listed);
        assertEquals(List.of("gem_pack_small inapp", "no_ads inapp", "vip_monthly subs"), listed);

        // The cargo is stored per product before the purchase flow starts. Nothing was paid, so
        // the flow ends as user-canceled and the stored cargo is removed.
        helper.buy("gem_pack_small", "cargo-1");
        assertEquals("cargo-1", ObterexDBInstance.getInstance().getThroughCargoBySKU("gem_pack_small").get(0).getThrough_cargo());
        TestSupport.await(() -> heard.contains("failed " + ObterexError.GoogleIabUserCanceled.getErrCode()));
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoBySKU("gem_pack_small").isEmpty());

        // No player logged in: one error, and no purchase flow.
        UserInfo player = ContextUtils.getCurrentUser();
        ContextUtils.setCurrentUser(null);
        heard.clear();
        helper.buy("gem_pack_small", "cargo-0");
        // idle lets any queued work run, so the exact single-entry list proves no purchase flow
        // started without a user.
        idle();
        assertEquals(List.of("failed " + ObterexError.UnsuccessfulPaymentUnLogin.getErrCode()), heard);
        ContextUtils.setCurrentUser(player);

        helper.buy("retired_pack", "cargo-2");
        assertEquals("failed " + ObterexError.GoogleBillingBuyingSKUNotInDetailList.getErrCode(), last());

        // onDestroy ends the connection: buying waits for the next start.
        ObterexSdk.onDestroy();
        // After onDestroy the helper cannot purchase, and buy reports GoogleBillingClientIsNull
        // synchronously.
        assertFalse(helper.canMakePurchases());
        helper.buy("gem_pack_small", "cargo-3");
        assertEquals("failed " + ObterexError.GoogleBillingClientIsNull.getErrCode(), last());
    }

    @Test
    public void startHelperReportsWhatStopsIt() throws Exception {
        // No product list; the verification message reaches a listener on this machine.
        try (ServerSocket listener = new ServerSocket(9999, 5, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            VerificationUtils.resetHost("127.0.0.1");
            helper.startHelper(null);
            assertEquals("init " + ObterexError.GoogleBillingProductListIsNullFormGame.getErrCode(), last());
            JSONObject message = null;
            while (message == null || !message.getString("msg").startsWith("payment onInitializeError")) {
                try (Socket socket = listener.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder text = new StringBuilder();
                    message = null;
                    while (message == null) {
                        text.append((char) in.read());
                        try {
                            // Parsing is tried at every '}', and a JSONException means the object
                            // is not complete yet.
                            message = text.charAt(text.length() - 1) == '}' ? new JSONObject(text.toString()) : null;
                        } catch (JSONException e) {
                            message = null;
                        }
                    }
                    socket.getOutputStream().write("ok\n".getBytes());
                }
            }
            assertEquals("function", message.getString("module"));
            assertTrue(message.getString("msg").contains("\"code\":" + ObterexError.GoogleBillingProductListIsNullFormGame.getErrCode()));
            assertEquals(0, message.getInt("status"));
        } finally {
            VerificationUtils.resetHost(null);
        }

        // With no active network, startHelper fails at once with GoogleIabConnectionFailed.
        // network(true) then restores the saved network for the next cases.
        network(false);
        helper.startHelper(PRODUCTS);
        assertEquals("init " + ObterexError.GoogleIabConnectionFailed.getErrCode(), last());
        network(true);

        // Without the services package and without is_trying_start_googleservice, the helper
        // reports DeviceUnSupportGoogleService and shows no dialog.
        device("com.google.android.gms", false);
        helper.startHelper(PRODUCTS);
        assertEquals("init " + ObterexError.DeviceUnSupportGoogleService.getErrCode(), last());
        assertNull(ShadowDialog.getLatestDialog());

        // Trying to start the services: the player is shown the way to install them.
        install(settings(config().put("is_trying_start_googleservice", true)));
        helper.startHelper(PRODUCTS);
        assertEquals("init " + ObterexError.GoogleServiceUnavailableToPurchase.getErrCode(), last());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        device("com.google.android.gms", true);

        // The store app is missing: billing setup fails.
        device("com.android.vending", false);
        // Billing setup fails asynchronously, so the test polls for
        // GoogleBillingUnavailableOnDevice. "started" must never appear.
        helper.startHelper(PRODUCTS);
        TestSupport.await(() -> heard.contains("init " + ObterexError.GoogleBillingUnavailableOnDevice.getErrCode()));
        assertFalse(heard.contains("started"));
    }

    @Test
    public void aFailedDetailQueryOrAForeignCurrencyRefusesBuys() throws Exception {
        helper.startHelper(PRODUCTS);
        // The detail query runs after startHelper returns, so cutting the network now makes that
        // query fail with InitGoogleIabFailed.
        network(false);
        TestSupport.await(() -> heard.contains("init " + ObterexError.InitGoogleIabFailed.getErrCode()));
        network(true);
        helper.buy("gem_pack_small", "cargo-1");
        // With no product details, buy is refused with GoogleBillingRequestSKUDetailListIsNull.
        assertEquals("failed " + ObterexError.GoogleBillingRequestSKUDetailListIsNull.getErrCode(), last());

        // Only EUR is allowed, while the products are priced in USD (as the consumable test's
        // payment record shows), so buy is refused.
        install(settings(config().put("currency_white_list", new JSONArray().put("EUR"))));
        startHelper();
        helper.buy("gem_pack_small", "cargo-1");
        assertEquals("failed " + ObterexError.UnsuccessfulPaymentCurrencyUnAvailable.getErrCode(), last());
    }

    @Test
    public void aPaidConsumableIsCheckedConsumedAndLogged() throws Exception {
        LogIntake bi = server.add("/bi", new LogIntake("bi_tag", "bi-key"));
        // This reinstall adds a Bi module logging to "/bi" and a Social module with the Facebook
        // adapter, and sets send_facebook_purchase. One payment then reaches the probe, the BI
        // server and Facebook's logger.
        install(settings(config().put("send_facebook_purchase", true)).put("Bi", new JSONObject()
                .put("bi_app_tag", "bi_tag").put("bi_app_key", "bi-key").put("data_version", "1")
                .put("log_server_url", server.url("/bi"))).put("Social", new JSONObject().put("adapters", new JSONArray().put("Facebook"))
                .put("facebook", new JSONObject().put("app_id", "fb-app").put("read_permissions", new JSONArray()))));
        startHelper();
        Purchase gems = own(purchase("gem_pack_small", "t1", false));
        pay(gems);
        // Right after pay, the cargo row for t1 exists. It is deleted once the server accepts the
        // purchase and the purchase is consumed.
        assertEquals("cargo stored until the server answers", 1, ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("t1").size());
        TestSupport.await(() -> heard.contains("bought gem_pack_small cargo-t1"));

        // The form sent to the payment server carries the uid, the signed JSON, the cargo and the
        // product's price.
        Map<String, String> form = payments.received.get(0);
        assertEquals("7", form.get("uid"));
        assertEquals(gems.getOriginalJson(), form.get("signed_data"));
        assertEquals("cargo-t1", form.get("through_cargo"));
        assertEquals("0.99", form.get("amount"));
        assertFalse("consumed", store().contains("t1"));
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("t1").isEmpty());

        // The probe's first record is the payment object that ObterexSdk.logPayment handed to
        // every module.
        JSONObject payment = paymentLogs.get(0);
        assertEquals("0.99", payment.getString("real_amount"));
        assertEquals("USD", payment.getString("real_currency"));
        assertEquals("100", payment.getString("virtual_currency"));
        assertEquals("inapp", payment.getString("product_type"));
        assertEquals("Small gem pack", payment.getString("title"));
        assertEquals("googleiap", payment.getString("type"));
        // is_test is 0 because this purchase has no purchaseType field.
        assertEquals(0, payment.getInt("is_test"));
        assertEquals("GPA.t1", payment.getString("orderId"));
        TestSupport.await(() -> bi.lines.stream().anyMatch(line -> line.contains("\"event\":\"payment\"")));
        String event = bi.lines.stream().filter(line -> line.contains("\"event\":\"payment\"")).findFirst().get();
        JSONObject properties = new JSONObject(event).getJSONObject("properties");
        assertEquals("gem_pack_small", properties.getString("product_id"));
        assertEquals("GPA.t1", properties.getString("order_id"));
        assertEquals("0.99", properties.getString("real_amount"));
        // Sent to Facebook's app events through the reflective call to ObterexFacebookHelper.logPurchase.
        TestSupport.await(() -> ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(item -> item.msg.equals("logPurchase 0.99 USD")));
    }

    @Test
    public void aRefusedUnconsumableOrUnreachablePurchaseFails() throws Exception {
        startHelper();
        // The server refuses the forged signature. The purchase stays in the store and its cargo
        // row stays as well.
        pay(own(new Purchase(purchase("gem_pack_small", "t2", false).getOriginalJson(), "forged")));
        TestSupport.await(() -> heard.contains("failed " + ObterexError.UnsuccessfulPaymentResponsedata.getErrCode()));
        assertTrue(store().contains("t2"));
        assertEquals(1, ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("t2").size());

        // t3 is never written to the store, so consuming it fails with ITEM_NOT_OWNED. That error
        // reaches both the delegate and the probe, instead of a success.
        pay(purchase("gem_pack_small", "t3", false));
        TestSupport.await(() -> heard.contains("failed " + ObterexError.GoogleBillingConsumeForInApp.getErrCode()));
        assertFalse(heard.contains("bought gem_pack_small cargo-t3"));
        assertTrue(paymentLogs.get(0).getString("errorMessage").contains("consume fail,code:" + BillingResponseCode.ITEM_NOT_OWNED));

        // A payment server that fails: three attempts, then the error.
        AtomicInteger attempts = new AtomicInteger();
        // This handler counts requests and answers each one with 503 and no body.
        server.add("/down", exchange -> {
            attempts.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        install(settings(config().put("payment_server_url", server.url("/down"))));
        pay(own(purchase("gem_pack_small", "t4", false)));
        TestSupport.await(() -> heard.contains("failed " + ObterexError.FailedToConnectPaymentServer.getErrCode()));
        // After three failed attempts the helper reports FailedToConnectPaymentServer and leaves
        // the purchase unconsumed.
        assertEquals(3, attempts.get());
        assertTrue(store().contains("t4"));

        // A payment server whose answer has no status: three attempts too.
        AtomicInteger malformed = new AtomicInteger();
        server.add("/bad", exchange -> {
            malformed.incrementAndGet();
            // A 200 answer with body "{}" has no status, so it is treated like a failed request
            // and retried three times as well.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        install(settings(config().put("payment_server_url", server.url("/bad"))));
        heard.clear();
        pay(own(purchase("gem_pack_small", "t5", false)));
        TestSupport.await(() -> heard.contains("failed " + ObterexError.FailedToConnectPaymentServer.getErrCode()));
        assertEquals(3, malformed.get());
    }

    @Test
    public void subscriptionAndNonConsumableAreAcknowledgedAndListedAsOngoing() throws Exception {
        // log_purchase.facebook enables purchase logging, with a white list holding uid "7".
        install(settings(config().put("log_purchase", new JSONObject().put("facebook",
                new JSONObject().put("enable", true).put("white_list", new JSONArray().put("7"))))));
        startHelper();
        // Test purchases: Facebook hears of them only for the players in white_list.
        pay(own(purchase("vip_monthly", "s1", true)));
        TestSupport.await(() -> heard.contains("bought vip_monthly cargo-s1"));
        assertTrue(logged("facebook LogPurchase send in the test list uid:7"));
        // Switching the uid to "8" puts the next test purchase outside the white list.
        ContextUtils.getCurrentUser().setUid("8");
        pay(own(purchase("no_ads", "n1", true)));
        TestSupport.await(() -> heard.contains("bought no_ads cargo-n1"));
        assertTrue(logged("facebook LogPurchase not send sku:no_ads"));
        // Record 1 is the no_ads purchase; purchaseType 0 sets is_test to 1.
        assertEquals(1, paymentLogs.get(1).getInt("is_test"));

        // The game hands the same list again: no_ads stays a non-consumable.
        List<String> nonConsumable = new ArrayList<>(List.of("no_ads"));
        // Passing the same list object twice must not drop no_ads, which then shows up as
        // "nonconsume" in the ongoing orders.
        helper.setNonConsumpProductIds(nonConsumable);
        helper.setNonConsumpProductIds(nonConsumable);
        helper.onCheckOnGoingSubscriptOrders();
        TestSupport.await(() -> ordered("vip_monthly", "sub") && ordered("no_ads", "nonconsume"));
    }

    @Test
    public void aRecoveredPurchaseOfAnUnlistedProductIsAcknowledged() throws Exception {
        // The store holds a paid no_ads that the game no longer lists.
        own(purchase("no_ads", "r1", false));
        // Started with no_ads missing from the product list, the helper still finds the owned
        // purchase and reports it with its cargo.
        helper.startHelper(List.of("gem_pack_small", "vip_monthly"));
        TestSupport.await(() -> heard.contains("bought no_ads cargo-r1"));
        assertTrue("acknowledged, not consumed", store().contains("r1"));
    }

    @Test
    public void paymentServerApiSendsThePurchaseToTheBackupServerWithoutConsuming() throws Exception {
        int closed;
        // Binding port 0 and closing the socket yields a free port with nothing listening, which
        // is used as the unreachable primary URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        install(settings(config().put("payment_server_url", "http://127.0.0.1:" + closed + "/payment")
                .put("payment_server_url_backup", server.url("/payment"))).put("config_endpoint_backup", "http://127.0.0.1:1"));
        startHelper();
        Purchase gems = own(purchase("gem_pack_small", "a1", false));
        // The primary URL refuses the connection, so the purchase goes to the backup URL. The
        // helper logs the send but consumes nothing and reports nothing to the delegate.
        helper.paymentServerApi(1, new JSONObject(gems.getOriginalJson()).put("signature", gems.getSignature()).put("type", "inapp").toString());
        TestSupport.await(() -> logged("Request sent, try to consume purchase"));
        assertEquals(gems.getOriginalJson(), payments.received.get(0).get("signed_data"));
        idle();
        assertTrue("not consumed", store().contains("a1"));
        assertEquals(List.of("started"), heard);

        // Without a backup the URL stays: the server, down at the ping, gets the purchase once up.
        install(settings(config().put("payment_server_url", "http://127.0.0.1:" + closed + "/payment")).put("config_endpoint_backup", "http://127.0.0.1:1"));
        // The pause lets the ping to the closed port fail before anything listens there.
        Thread.sleep(300);
        HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", closed), 0);
        // The same PaymentServer handler now serves on the freed port, so its received list grows
        // to 2.
        back.createContext("/payment", payments);
        back.start();
        try {
            helper.paymentServerApi(1, new JSONObject(gems.getOriginalJson()).put("signature", gems.getSignature()).put("type", "inapp").toString());
            TestSupport.await(() -> payments.received.size() == 2);
        } finally {
            back.stop(0);
        }
    }
}
