package com.obterex.sdk.payment;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

/**
 * Holds the game's payment delegate. The game sets it before starting a payment helper, and the
 * helper reports its start, each purchase and the ongoing orders to it.
 */
public class ObterexPayment {
    private static final ObterexPayment instance = new ObterexPayment();

    private Delegate delegate;

    public static ObterexPayment getInstance() {
        return instance;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * What the game hears from a payment helper.
     */
    public interface Delegate {
        /**
         * The helper started: the store's details of the game's products, one JSON object each.
         */
        void onInitializeSuccess(JSONArray products);

        void onInitializeError(ObterexError error);

        /**
         * A purchase was checked by the payment server and finished in the store; throughCargo is
         * the game's data given to buy().
         */
        void onPurchaseSuccess(String productId, String throughCargo);

        void onPurchaseError(ObterexError error);

        /**
         * The player's ongoing subscriptions and owned non-consumables, one JSON object each.
         */
        void onCheckOnGoingSubScriptOrder(JSONArray orders);
    }
}
