// Plain stand-in for the Google Play Billing library's AcknowledgePurchaseResponseListener: hears
// whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
