// Plain stand-in for the game's payment server, which checks a store purchase before the game
// grants it. It takes the form the payment helper posts and checks that appid is its app's, uid is
// set, product_id is one of the game's products (payment-products.json beside this class: type,
// title and the virtual currency granted), signed_data is the purchase's JSON for that product,
// and signature is the md5 of "signed_data:key", key being the store's signing key it shares. It
// answers {"status":1,"data":{...}} with the payment: real_amount and real_currency from amount
// and currency_code, the product's virtual_currency, product_type and title, type "googleiap",
// and is_test (1 for a license tester's purchase, whose signed data has purchaseType 0); or
// {"status":0,"message":...} when a check fails. It keeps every form it received.
package com.obterex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer implements HttpHandler {
    private final String appId;
    private final String key;
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public PaymentServer(String appId, String key) {
        this.appId = appId;
        this.key = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.params(StubServer.body(exchange));
        received.add(form);
        JSONObject answer = new JSONObject();
        try {
            String refusal = refusal(form);
            if (refusal != null) {
                answer.put("status", 0).put("message", refusal);
            } else {
                JSONObject product = products().getJSONObject(form.get("product_id"));
                JSONObject purchase = new JSONObject(form.get("signed_data"));
                answer.put("status", 1).put("data", new JSONObject()
                        .put("real_amount", form.get("amount"))
                        .put("real_currency", form.get("currency_code"))
                        .put("virtual_currency", product.getString("virtual_currency"))
                        .put("product_type", product.getString("product_type"))
                        .put("title", product.getString("title"))
                        .put("type", "googleiap")
                        .put("is_test", purchase.has("purchaseType") && purchase.getInt("purchaseType") == 0 ? 1 : 0));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.answer(exchange, 200, answer.toString());
    }

    /**
     * Why the form is refused, or null when every check holds.
     */
    private String refusal(Map<String, String> form) throws IOException, JSONException {
        if (!appId.equals(form.get("appid"))) {
            return "unknown appid";
        }
        if (form.get("uid") == null || form.get("uid").isEmpty()) {
            return "no uid";
        }
        String productId = form.get("product_id");
        if (productId == null || !products().has(productId)) {
            return "unknown product_id";
        }
        String signedData = form.get("signed_data");
        JSONObject purchase;
        try {
            purchase = new JSONObject(signedData);
        } catch (Exception e) {
            return "signed_data is not a purchase";
        }
        if (!productId.equals(purchase.optString("productId"))) {
            return "signed_data is for another product";
        }
        if (!StubServer.md5(signedData + ":" + key).equals(form.get("signature"))) {
            return "bad signature";
        }
        return null;
    }

    private static JSONObject products() throws IOException, JSONException {
        try (InputStream in = PaymentServer.class.getResourceAsStream("payment-products.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
