package com.obterex.sdk.bi.events;

/**
 * A custom event of a failed payment: what is known of the purchase, and the error.
 */
public class BiPaymentFailCustomEvent extends BiBaseEvent {

    public BiPaymentFailCustomEvent(String realAmount, String realCurrency, String appStore, String productName,
                                    String productType, String productId, String purchaseType, String virtualCurrency,
                                    String level, String vipLevel, String error) {
        super("payment_fail", EventTag.Custom);
        addPurchaseProperties(realAmount, realCurrency, appStore, productName, productType, productId, purchaseType,
                virtualCurrency, level, vipLevel);
        properties.addProperty("error", error);
    }
}
