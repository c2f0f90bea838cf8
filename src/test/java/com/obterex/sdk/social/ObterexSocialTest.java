/*
 * Checks that installing with a "Social" config enables one helper per adapter whose helper class
 * exists and records every adapter name, in lowercase, in ObterexSdk's private typeList. It then
 * checks that SDK lifecycle, login and trace events reach the enabled helper. ObterexProbeHelper
 * serves as the helper that records what it receives.
 */
package com.obterex.sdk.social;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.social.probe.ObterexProbeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObterexSocialTest {

    @Test
    public void installsHelpersAndHandsEventsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObterexSdk.install(activity, new JSONObject()
                .put("game_id", "1001").put("game_key", "key").put("environment", "sandbox")
                .put("Social", new JSONObject()
                        .put("adapters", new JSONArray().put("Probe").put("Other"))
                        .put("probe", new JSONObject())
                        .put("other", new JSONObject())));
        ObterexSocial social = ObterexSocial.getInstance();
        assertTrue(social.isHelperEnabled("probe"));
        // No com.obterex.sdk.social.other.ObterexOtherHelper: skipped, but still listed.
        assertFalse(social.isHelperEnabled("other"));
        // typeList is a private static field, read by reflection; get(null) works because it is
        // static.
        Field typeList = ObterexSdk.class.getDeclaredField("typeList");
        typeList.setAccessible(true);
        assertEquals(Arrays.asList("probe", "other"), typeList.get(null));
        // Initializing again with an empty adapter list leaves the recorded names unchanged.
        social.initialize(new JSONObject().put("adapters", new JSONArray()));
        assertEquals(Arrays.asList("probe", "other"), typeList.get(null));

        ObterexProbeHelper.calls.clear();
        ObterexSdk.onStart();
        ObterexSdk.onResume();
        ObterexSdk.onPause();
        // A null result intent is still forwarded; the probe records only the request code.
        ObterexSdk.onActivityResult(7, Activity.RESULT_OK, null);
        ObterexSdk.logUserLogin("fp-1");
        ObterexSdk.traceData("level_up", null, 1);
        ObterexSdk.onDestroy();
        // "start" and "pause" are absent because the probe does not override onStart or onPause.
        assertEquals(Arrays.asList("resume", "result 7", "login fp-1", "trace level_up", "destroy"),
                ObterexProbeHelper.calls);
    }
}
