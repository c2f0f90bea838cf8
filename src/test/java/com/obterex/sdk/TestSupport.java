package com.obterex.sdk;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: an activity, settings for the stand-in server, and waiting for work that
 * other threads and the main looper finish.
 */
public class TestSupport {

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static JSONObject settings(String server, String rumKey) throws Exception {
        return new JSONObject()
                .put("game_id", "12")
                .put("game_key", "game-key")
                .put("Rum", new JSONObject()
                        .put("app_id", "test.app")
                        .put("app_tag", "rum_tag")
                        .put("app_key", rumKey)
                        .put("endpoint", server + "/rum")
                        .put("data_version", "2.0"));
    }

    /**
     * Puts a module that records what it is handed beside the installed ones.
     */
    @SuppressWarnings("unchecked")
    public static void addModule(String name, BaseModule module) throws Exception {
        Field modules = ObterexSdk.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((Map<String, BaseModule>) modules.get(null)).put(name, module);
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
