package com.obterex.sdk.bi.events;

/**
 * The KPI event of a successful payment, with the payment's data as properties. level and
 * vipLevel are the player's levels at the purchase, empty when unknown.
 */
public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String realAmount, String realCurrency, String appStore, String productName,
                             String productType, String productId, String purchaseType, String virtualCurrency,
                             String level, String vipLevel, String orderId, int isTest) {
        super("payment", EventTag.Core);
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
        properties.addProperty("order_id", orderId);
        properties.addProperty("is_test", isTest);
    }
}
