// Plain stand-in for the Google Play Billing library's ConsumeResponseListener: hears whether a
// purchase, named by its token, was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
