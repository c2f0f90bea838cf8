package com.obterex.sdk.social;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * Subclasses need a static getInstance and the class name that ObterexSocial.getHelper builds;
 * helperInitialized decides what isHelperEnabled reports.
 */
public abstract class BaseSocialHelper extends BaseModule {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    @Override
    abstract public void initialize(JSONObject config) throws Exception;
    abstract public boolean isUserLoggedIn();
    abstract public void userUpdate(final ObterexCallback callback);
    abstract public void login(final ObterexCallback callback);
    abstract public void logout();
    abstract public String getPlatformName();

    public boolean isHelperInitialized() {
        return helperInitialized;
    }
}
