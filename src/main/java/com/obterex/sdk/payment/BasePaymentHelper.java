package com.obterex.sdk.payment;

import com.obterex.sdk.BaseModule;

/**
 * A payment module: a store helper that the game installs and buys through. helperInitialized is
 * set once initialize() has read the helper's config.
 */
public abstract class BasePaymentHelper extends BaseModule {
    protected boolean helperInitialized;

    /**
     * Whether the store connection is up, so buy() can launch a purchase.
     */
    public abstract boolean canMakePurchases();
}
