package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

/**
 * Answers the friend lists of ObterexFacebookHelper, each friend as the Graph API gives it.
 */
public interface OnFacebookGetGameFriendsListener {
    void onSuccess(JSONArray friends);

    void onError(ObterexError obterexError);
}
