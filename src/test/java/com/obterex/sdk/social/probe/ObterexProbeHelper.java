/*
 * Test helper for the "probe" social type: ObterexSocial can pick it up as an adapter, and it
 * records the events it receives. Each overridden event hook appends a short entry to the static
 * calls list, while the login-related methods do nothing. initialize only sets the inherited
 * initialized flag and ignores its config.
 */
package com.obterex.sdk.social.probe;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.social.BaseSocialHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A social helper for the "probe" type that records what ObterexSocial hands it.
 */
public class ObterexProbeHelper extends BaseSocialHelper {
    /**
     * Static and shared by every caller, so tests clear it before the calls they check; entries
     * are kept in the order received.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static final ObterexProbeHelper instance = new ObterexProbeHelper();

    public static ObterexProbeHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        // Only the inherited flag is set; the config passed in is not read.
        helperInitialized = true;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Always reports not logged in; the probe has no real session.
        return false;
    }

    @Override
    public void userUpdate(ObterexCallback callback) {
    }

    @Override
    public void login(ObterexCallback callback) {
    }

    @Override
    public void logout() {
    }

    @Override
    public String getPlatformName() {
        return "probe";
    }

    @Override
    public void onResume() {
        calls.add("resume");
    }

    @Override
    public void onDestroy() {
        calls.add("destroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("result " + requestCode);
    }

    @Override
    public void onUserLogin(String fpid) {
        calls.add("login " + fpid);
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        calls.add("trace " + eventName);
    }
}
