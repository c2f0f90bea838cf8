package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * Answers the shares of ObterexFacebookHelper with the id of the post made.
 */
public interface OnFacebookShareListener {
    void onSuccess(String postId);

    void onError(ObterexError obterexError);
}
