/*
 * Checks the Unity-facing support wrapper in two ways: unread-count replies sent to a named Unity
 * game object, and support screens started as intents whose "config" extra holds the theme and
 * tags. setUp installs the SDK with a Helpshift section, names the receiving object "Support" and
 * sets the delegate before each test. Replies are read from log lines with the tag "UnityPlayer",
 * and screens from the activity's started intents.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexHelpshiftWrapperTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObterexSdk.install(activity, new JSONObject().put("game_id", "1").put("game_key", "k")
                .put("Helpshift", new JSONObject().put("platform_id", "game_platform").put("domain", "support.test")));
        // "Support" becomes the prefix of every message that unreadCountsReachUnity expects.
        ObterexHelpshiftWrapper.setGameObject("Support");
        ObterexHelpshiftWrapper.setDelegate();
    }

    @Test
    public void unreadCountsReachUnity() {
        // Clears whatever setUp logged, so only the two requests' replies are counted.
        ShadowLog.clear();
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(false);
        // Passing true or false is expected to give the same reply, so the assertion lists one
        // message twice.
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(true);
        // Replies arrive through the main looper; the expected two messages are only in the log
        // after its queued tasks run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            sent.add(item.msg);
        }
        // The expected format is object.Method(json), with the count 0 sent as the string "0".
        String count = "Support.DidReceiveUnreadMessagesCount({\"hsMessagesCount\":\"0\"})";
        assertEquals(Arrays.asList(count, count), sent);
    }

    @Test
    public void screensCarryThemeAndTags() throws Exception {
        // The theme reaches the intent as the same JSON string, under customTheme.
        ObterexHelpshiftWrapper.setCustomTheme("{\"color\":\"dark\"}");
        ObterexHelpshiftWrapper.setCustomTags("{\"level\":12,\"items\":[\"a\"]}");
        // Tags set before this screen opens must still reach the later FAQ screen.
        ObterexHelpshiftWrapper.showConversation();
        // Empty, "{}" and malformed tags keep the earlier ones.
        ObterexHelpshiftWrapper.setCustomTags("");
        ObterexHelpshiftWrapper.setCustomTags("{}");
        ObterexHelpshiftWrapper.setCustomTags("{level");
        ObterexHelpshiftWrapper.showFAQs();

        // The latest screen comes first.
        for (String screen : new String[]{"com.helpshift.FAQS", "com.helpshift.CONVERSATION"}) {
            // Each call pops one intent, most recent first, so FAQS is read before CONVERSATION.
            Intent shown = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen, shown.getAction());
            JSONObject config = new JSONObject(shown.getStringExtra("config"));
            assertEquals("{\"color\":\"dark\"}", config.getString("customTheme"));
            JSONObject tags = config.getJSONObject("customTags");
            // Two keys show that none of the three later setCustomTags calls added or replaced
            // tags.
            assertEquals(2, tags.length());
            assertEquals(12, tags.getInt("level"));
            assertEquals("a", tags.getJSONArray("items").getString(0));
        }
    }
}
