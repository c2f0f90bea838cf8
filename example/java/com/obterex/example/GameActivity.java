/*
 * A game's Activity builds the SDK settings from a server base URL passed in its Intent and
 * installs the SDK in onCreate. It forwards each lifecycle callback and activity result to
 * ObterexSdk after the framework's own handling. ObterexSdk installs one module for each top-level
 * settings key it knows, so this settings object decides which modules run.
 */
package com.obterex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.ObterexSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's Activity: it installs the SDK with its settings and hands its lifecycle on.
 */
public class GameActivity extends Activity {
    /**
     * Intent extra that holds the base URL. Without it, getStringExtra gives null and the
     * endpoints become "null/rum" and so on.
     */
    public static final String EXTRA_SERVER = "server";

    /**
     * The example settings, with the SDK's servers at the given base URL.
     */
    public static JSONObject exampleSettings(String server) throws JSONException {
        // A module is installed whenever its key is present, so the empty Survey and
        // Googleanalytics objects still enable those modules. "environment" replaces the default
        // "production". Each endpoint is the base URL plus the path ExampleLauncher's server
        // serves: a base B gives B/rum, B/account, B/bi and B/payment.
        return new JSONObject()
                .put("game_id", "1001")
                .put("game_key", "example-game-key")
                .put("environment", "sandbox")
                .put("Survey", new JSONObject())
                .put("Googleanalytics", new JSONObject())
                .put("Helpshift", new JSONObject()
                        .put("platform_id", "example_platform")
                        .put("domain", "example.helpshift.com"))
                .put("Rum", new JSONObject()
                        .put("app_id", "example.global.prod")
                        .put("app_tag", "example_rum")
                        .put("app_key", "example-rum-key")
                        .put("endpoint", server + "/rum")
                        .put("data_version", "1.0"))
                .put("Account", new JSONObject()
                        .put("endpoint", server + "/account"))
                .put("Social", new JSONObject()
                        .put("adapters", new JSONArray().put("Naver").put("Facebook"))
                        .put("facebook", new JSONObject()
                                .put("app_id", "example-facebook-app")
                                .put("read_permissions", new JSONArray().put("public_profile").put("email")))
                        .put("naver", new JSONObject()
                                .put("client_id", "example-naver-client")
                                .put("client_secret", "example-naver-secret")
                                .put("client_name", "Example Game")
                                .put("forum", new JSONObject().put("cafeid", "28001"))))
                .put("Bi", new JSONObject()
                        .put("bi_app_tag", "example_bi")
                        .put("bi_app_key", "example-bi-key")
                        .put("data_version", "1.0")
                        .put("log_server_url", server + "/bi"))
                .put("Googleiab", new JSONObject()
                        .put("payment_app_id", "example.payment")
                        .put("payment_server_url", server + "/payment"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // install reads game_id and game_key with getString, so missing either one throws
            // JSONException here. That exception is rethrown as an IllegalStateException, which
            // fails onCreate.
            ObterexSdk.install(this, exampleSettings(getIntent().getStringExtra(EXTRA_SERVER)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ObterexSdk.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause also set the SDK's foreground flag before the modules' hooks run.
        ObterexSdk.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ObterexSdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ObterexSdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObterexSdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every installed module receives each result, so each module must check requestCode
        // itself.
        ObterexSdk.onActivityResult(requestCode, resultCode, data);
    }
}
