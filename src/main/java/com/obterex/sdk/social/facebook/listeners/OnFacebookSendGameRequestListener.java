package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import java.util.List;

/**
 * Answers ObterexFacebookHelper.sendGameRequest with the request's id and the Facebook ids it
 * went to.
 */
public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId, List<String> platformIds);

    void onError(ObterexError obterexError);
}
