// Plain stand-in for the Google Play Billing library's BillingClientStateListener: hears how a
// connection to the billing service ended.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
