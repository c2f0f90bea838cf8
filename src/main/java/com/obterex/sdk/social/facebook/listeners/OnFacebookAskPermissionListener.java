package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

/**
 * How ObterexFacebookHelper.askPermission ends: every permission asked was granted, or not.
 */
public interface OnFacebookAskPermissionListener {
    void onSuccess();

    void onError(ObterexError obterexError);
}
