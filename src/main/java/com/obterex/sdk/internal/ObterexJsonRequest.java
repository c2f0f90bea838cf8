package com.obterex.sdk.internal;

import com.diandian.sdk.ddvolley.Response;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the params form-encoded and answers the response parsed as a JSON object.
 */
public class ObterexJsonRequest extends ObterexRequest<JSONObject> {

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, formEncode(params), "application/x-www-form-urlencoded; charset=utf-8", listener, errorListener);
    }

    public static String formEncode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    protected JSONObject parse(String response) throws Exception {
        return new JSONObject(response);
    }
}
