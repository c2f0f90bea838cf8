/*
 * Answers an asynchronous call with either a JSON result or an ObterexError.
 */
package com.obterex.sdk;

import org.json.JSONObject;

public interface ObterexCallback {
    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
