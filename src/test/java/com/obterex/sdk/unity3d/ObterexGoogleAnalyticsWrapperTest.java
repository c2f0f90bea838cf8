/*
 * Checks that the Unity-facing analytics wrapper turns JSON strings from Unity into user-property
 * and event calls. The test reads those calls back from log lines with the tag
 * "FirebaseAnalytics". setUp must run install before each test, and it clears the log afterwards.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleAnalyticsWrapperTest {

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObterexSdk.install(activity, new JSONObject().put("game_id", "1").put("game_key", "k")
                .put("Googleanalytics", new JSONObject()));
        // Clearing after install means analytics() sees only what each test triggers, not anything
        // install logged.
        ShadowLog.clear();
    }

    /**
     * What the analytics stand-in received.
     */
    private static List<String> analytics() {
        List<String> calls = new ArrayList<>();
        // Messages come back in logging order, so the assertions also check the order of calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void userPropertiesFromUnity() {
        ObterexGoogleAnalyticsWrapper.setUserPropertis("{\"level\":3,\"vip\":\"gold\"}");
        // The malformed JSON adds no entry: the expected list holds only the two properties from
        // the first call.
        ObterexGoogleAnalyticsWrapper.setUserPropertis("{level:");
        assertEquals(Arrays.asList("setUserProperty level=3", "setUserProperty vip=gold"), analytics());
    }

    @Test
    public void eventsFromUnity() {
        // A null parameter string yields the bare event name with no key=value pairs.
        ObterexGoogleAnalyticsWrapper.trackEvent("tutorial_done", null);
        // Each JSON field is appended as key=value in field order, so the price 5 appears as
        // "price=5".
        ObterexGoogleAnalyticsWrapper.trackEvent("purchase", "{\"item\":\"sword\",\"price\":5}");
        assertEquals(Arrays.asList("logEvent tutorial_done", "logEvent purchase item=sword price=5"), analytics());
    }
}
