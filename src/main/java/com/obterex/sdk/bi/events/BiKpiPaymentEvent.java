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
        addPurchaseProperties(realAmount, realCurrency, appStore, productName, productType, productId, purchaseType,
                virtualCurrency, level, vipLevel);
        properties.addProperty("order_id", orderId);
        properties.addProperty("is_test", isTest);
    }
}
