package com.obterex.sdk.internal;

import com.diandian.sdk.ddvolley.Response;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the params form-encoded (or, as a GET, sends them in the URL's query) and answers the
 * response parsed as a JSON object.
 */
public class ObterexJsonRequest extends ObterexRequest<JSONObject> {
    private static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, formEncode(params), FORM, listener, errorListener);
    }

    /**
     * The method is "GET" (params in the query) or "POST" (params in the body); the headers go
     * with either.
     */
    public ObterexJsonRequest(String method, String url, Map<String, String> params, Map<String, String> headers,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, "GET".equals(method) ? url + "?" + formEncode(params) : url, headers,
                "GET".equals(method) ? null : formEncode(params), FORM, listener, errorListener);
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
