package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

/**
 * Answers ObterexFacebookHelper.getUserData with the signed-in player's profile.
 */
public interface OnFacebookGetUserDataListener {
    void onSuccess(SocialUser socialUser);

    void onError(ObterexError obterexError);
}
