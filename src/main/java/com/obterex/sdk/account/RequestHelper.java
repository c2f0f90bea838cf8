package com.obterex.sdk.account;

import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the account server of the "Account" settings: the params and the game id, sorted by key
 * and signed with ContextUtils.makeSignatureV3 in the Authorization header. The server answers
 * {"status":1,"data":{...}}, whose data goes to onSuccess; a status 0 (with the server's code and
 * message), an answer that can't be read and a network failure go to onError, on the main looper.
 */
public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("account", LOG_TAG);

    public interface OnRequestListener {
        void onSuccess(JSONObject response);

        void onError(ObterexError error);
    }

    public static void request(Map<String, String> params, OnRequestListener listener) {
        request(params, false, listener);
    }

    /**
     * With isRead set (the session check) the call reads: a GET with the params in the query.
     * Otherwise it posts them.
     */
    public static void request(Map<String, String> params, boolean isRead, final OnRequestListener listener) {
        Map<String, String> signed = new TreeMap<>(params);
        signed.put("game_id", ContextUtils.getGameId());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", ContextUtils.makeSignatureV3(signed));
        NetworkUtils.add(new ObterexJsonRequest(isRead ? "GET" : "POST", ObterexAccount.getInstance().getServerUrl(),
                signed, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = null;
                ObterexError error = null;
                try {
                    if (response.getInt("status") == 1) {
                        data = response.getJSONObject("data");
                    } else {
                        error = ObterexError.createNewError(response.optInt("code"), response.optString("message"));
                    }
                } catch (JSONException e) {
                    error = ObterexError.FailedToParseAccountResponse;
                }
                if (error == null) {
                    listener.onSuccess(data);
                } else {
                    log("account server error: " + error.toJsonString());
                    listener.onError(error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                log("account request failed: " + volleyError);
                // An answer that is not JSON fails in the request's own parse.
                listener.onError(volleyError.getCause() instanceof JSONException
                        ? ObterexError.FailedToParseAccountResponse
                        : ObterexError.createNewError(String.valueOf(volleyError.getMessage())));
            }
        }));
    }

    private static void log(String message) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(message).build());
    }
}
