package com.obterex.sdk.bi.events;

/**
 * A custom event of a failed payment: what is known of the purchase, and the error.
 */
public class BiPaymentFailCustomEvent extends BiBaseEvent {

    public BiPaymentFailCustomEvent(String realAmount, String realCurrency, String appStore, String productName,
                                    String productType, String productId, String purchaseType, String virtualCurrency,
                                    String level, String vipLevel, String error) {
        super("payment_fail", EventTag.Custom);
        properties.addProperty("real_amount", realAmount);
        properties.addProperty("real_currency", realCurrency);
        properties.addProperty("app_store", appStore);
        properties.addProperty("product_name", productName);
        properties.addProperty("product_type", productType);
        properties.addProperty("product_id", productId);
        properties.addProperty("purchase_type", purchaseType);
        properties.addProperty("virtual_currency", virtualCurrency);
        properties.addProperty("level", level);
        properties.addProperty("vip_level", vipLevel);
        properties.addProperty("error", error);
    }
}
