/*
 * Sends its body as plain UTF-8 text by POST and passes the response text to the listener as it
 * is, with no parsing.
 */
package com.obterex.sdk.internal;

import com.diandian.sdk.ddvolley.Response;

/**
 * Posts a text body and answers the response text.
 */
public class ObterexStringRequest extends ObterexRequest<String> {

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, body, "text/plain; charset=utf-8", listener, errorListener);
    }

    @Override
    protected String parse(String response) {
        return response;
    }
}
