// Plain stand-in for the Google Play Billing library's client and the store's billing service
// behind it. The service lives in the Play Store app: setup connects when the package
// com.android.vending is installed on the device, and answers BILLING_UNAVAILABLE otherwise.
// Product queries go over the network: with no active network they answer SERVICE_UNAVAILABLE,
// else they answer from the store's catalog (catalog.json beside this class: each product's id,
// type, price in micros, currency and title), only the queried ids of the queried type. It answers
// unpaid: a launched purchase flow ends with USER_CANCELED and no purchase. The purchases the
// store holds for the player are kept on the device, in the shared preferences file
// "play_store_purchases", one entry per purchase token: {"originalJson": ..., "signature": ...}.
// Nothing here adds one (a test that pays for a product writes it there); consuming removes it,
// acknowledging marks it acknowledged, and queryPurchases lists the held purchases of a type.
// Answers reach the listeners on the main thread, as the library's do, and are worked out when
// they are delivered.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String PURCHASES_FILE = "play_store_purchases";
    private static final Object STORE_LOCK = new Object();

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
                } catch (Exception e) {
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "the Play Store is not installed"));
                    return;
                }
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
                    return;
                }
                if (!networkConnected()) {
                    detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE, "network is down"), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    JSONArray catalog = catalog();
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject product = catalog.getJSONObject(i);
                        if (params.getSkusList().contains(product.getString("productId"))
                                && product.getString("type").equals(params.getSkuType())) {
                            details.add(new SkuDetails(product.toString()));
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("unreadable catalog", e);
                }
                detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * The held purchases of the type, or a null list when not connected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            JSONArray catalog = catalog();
            synchronized (STORE_LOCK) {
                for (Object entry : purchases().getAll().values()) {
                    JSONObject held = new JSONObject((String) entry);
                    Purchase purchase = new Purchase(held.getString("originalJson"), held.getString("signature"));
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject product = catalog.getJSONObject(i);
                        if (product.getString("productId").equals(purchase.getSku()) && product.getString("type").equals(skuType)) {
                            purchases.add(purchase);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable store data", e);
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * Opens the store's purchase screen, which here never takes a payment: the flow ends with
     * USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "the user left the purchase screen"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = params.getPurchaseToken();
                consumeListener.onConsumeResponse(finish(token, false), token);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(finish(params.getPurchaseToken(), true));
            }
        });
    }

    /**
     * Consumes (removes) or acknowledges a held purchase; ITEM_NOT_OWNED for a token the store
     * does not hold.
     */
    private BillingResult finish(String token, boolean acknowledge) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        synchronized (STORE_LOCK) {
            SharedPreferences purchases = purchases();
            String entry = purchases.getString(token, null);
            if (entry == null) {
                return result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
            }
            if (!acknowledge) {
                purchases.edit().remove(token).commit();
                return result(BillingResponseCode.OK, "");
            }
            try {
                JSONObject held = new JSONObject(entry);
                JSONObject json = new JSONObject(held.getString("originalJson")).put("acknowledged", true);
                purchases.edit().putString(token, held.put("originalJson", json.toString()).toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException("unreadable store data", e);
            }
            return result(BillingResponseCode.OK, "");
        }
    }

    private SharedPreferences purchases() {
        return context.getSharedPreferences(PURCHASES_FILE, Context.MODE_PRIVATE);
    }

    private boolean networkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static JSONArray catalog() throws Exception {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Pending purchases need no handling here: the stand-in's flow never makes one.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
