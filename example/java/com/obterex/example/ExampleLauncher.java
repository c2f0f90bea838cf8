/*
 * Serves log, payment and account endpoints from one local server, starts GameActivity pointed at
 * it, and returns what the RUM intake collected after one tracked event. The tags, keys and ids
 * given to each endpoint match those in GameActivity.exampleSettings, so a change on one side
 * needs the same change on the other. run only prints the result.
 */
package com.obterex.example;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obterex.sdk.unity3d.ObterexRumWrapper;
import com.obterex.stubserver.AccountServer;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.PaymentServer;
import com.obterex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example on Robolectric: the stand-in server, the game's Activity, a Unity script's
 * call, and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        for (String line : runExample()) {
            System.out.println("server received: " + line);
        }
    }

    public static List<String> runExample() throws Exception {
        StubServer server = new StubServer();
        LogIntake rum = server.add("/rum", new LogIntake("example_rum", "example-rum-key"));
        server.add("/bi", new LogIntake("example_bi", "example-bi-key"));
        server.add("/payment", new PaymentServer("example.payment", "example-store-key"));
        // The device has Google Play services and the Play Store, which the payment module needs.
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            // Registering these packages with Robolectric's shadow package manager lets lookups by
            // package name find them.
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        server.add("/account", new AccountServer("1001", "example-game-key"));
        try {
            // server.url("") is the base URL, and exampleSettings appends /rum, /bi, /account and
            // /payment to it.
            Intent intent = new Intent().putExtra(GameActivity.EXTRA_SERVER, server.url(""));
            // setup() drives onCreate, onStart and onResume, so the SDK is installed and its
            // modules started before the event is sent.
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();

            // What a Unity script calls.
            ObterexRumWrapper.trackEvent("level_up", "{\"level\":2}");

            // Polls at most 100 times, 50 ms apart, for about five seconds in all. Each pass idles
            // the main looper so tasks posted to it run. The loop stops once the intake holds a
            // line; if none arrives, the method returns an empty list.
            for (int i = 0; i < 100 && rum.lines.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            game.pause().stop().destroy();
            return new ArrayList<>(rum.lines);
        } finally {
            server.stop();
        }
    }
}
