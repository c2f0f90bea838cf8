/*
 * Checks that RUM events travel from the SDK to a local StubServer whose "/rum" path is a
 * LogIntake. Each test installs the SDK with TestSupport.settings and traces events through
 * RumTraceNormalEvent or the ObterexRumWrapper entry points. It then waits with TestSupport.await
 * until the intake holds the expected number of lines and checks the parsed JSON. Installing with
 * a key other than "rum-key" makes the intake accept nothing, which drives the retry and
 * persistence test. Each test starts its own server and activity in start and stops the server in
 * stop.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.unity3d.ObterexRumWrapper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ObjectStorageUtils;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Deque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RumTest {
    private StubServer server;
    private LogIntake rum;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // The tag matches the app_tag from TestSupport.settings. The tests pass the key to
        // settings, so "rum-key" is accepted and "wrong-key" is not, as the retry test relies on.
        rum = server.add("/rum", new LogIntake("rum_tag", "rum-key"));
        activity = TestSupport.activity();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Lines are indexed in arrival order, so a test that waited for n lines can read indexes 0 to
     * n-1.
     */
    private JSONObject received(int index) throws Exception {
        return new JSONObject(rum.lines.get(index));
    }

    @Test
    public void eventsReachTheServerWithAttributesAndProperties() throws Exception {
        ObterexSdk.install(activity, TestSupport.settings(server.url(""), "rum-key"));
        // Ends any session an earlier call left open before starting one for user "345", so
        // session_id is the fresh id that the test later compares.
        ContextUtils.endSession();
        ContextUtils.startSession("345");
        JsonObject properties = new JsonObject();
        properties.addProperty("level", 3);
        new RumTraceNormalEvent("level_up", properties).trace();
        // await idles the main looper in 50 ms steps until exactly one line is in, failing after
        // about five seconds.
        TestSupport.await(() -> rum.lines.size() == 1);

        JSONObject event = received(0);
        assertEquals("test.app", event.getString("app_id"));
        assertEquals("2.0", event.getString("data_version"));
        assertEquals("level_up", event.getString("event"));
        assertEquals("345", event.getString("user_id"));
        assertEquals(ContextUtils.getSessionId(), event.getString("session_id"));
        JSONObject props = event.getJSONObject("properties");
        assertEquals(3, props.getInt("level"));
        // The caller's level sits beside sdk_version and os, which the SDK adds itself.
        assertEquals(ObterexSdk.getSdkVersion(), props.getString("sdk_version"));
        assertEquals("android", props.getString("os"));
        // ContextUtils is static, so the session is ended to keep it from leaking into later
        // tests.
        ContextUtils.endSession();
    }

    @Test
    public void withoutAnActivityAnEventCarriesNothing() {
        // With no current activity the event collects neither attributes nor properties, so both
        // sizes are 0.
        ContextUtils.setCurrentActivity(null);
        RumBaseEvent event = new RumBaseEvent("empty");
        assertEquals(0, event.getAttributes().size());
        assertEquals(0, event.getProperties().size());
    }

    @Test
    public void refusedBatchIsKeptRetriedPersistedAndSentLater() throws Exception {
        ObterexSdk.install(activity, TestSupport.settings(server.url(""), "wrong-key"));
        ObterexRumWrapper.trackEvent("first");
        // Five quick retries, then one every five minutes.
        TestSupport.await(() -> {
            // The condition reads when the next main-looper task is due; a delay above four
            // minutes shows the slow interval has taken over.
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            return next.compareTo(Duration.ofMinutes(4)) > 0;
        });
        // Advancing five minutes fires that slow retry. The sleep gives work on other threads time
        // to finish, and the second idle runs what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rum.lines.isEmpty());
        // The refused batch is read back from ObjectStorageUtils under "RumStorageQueue": one
        // entry whose text holds the first event.
        Deque<?> queue = (Deque<?>) ObjectStorageUtils.readState(activity, "RumStorageQueue");
        assertEquals(1, queue.size());
        assertTrue(queue.peek().toString().contains("\"event\":\"first\""));

        // A new start reads the kept batch and sends it ahead of the next one.
        ObterexSdk.install(activity, TestSupport.settings(server.url(""), "rum-key"));
        ObterexRumWrapper.trackEvent("second");
        // The assertions that follow require the restored batch to arrive before the new event.
        TestSupport.await(() -> rum.lines.size() == 2);
        assertEquals("first", received(0).getString("event"));
        assertEquals("second", received(1).getString("event"));
        // Any exception from reading or casting the stored queue counts as "not empty yet", so
        // polling continues.
        TestSupport.await(() -> {
            try {
                return ((Deque<?>) ObjectStorageUtils.readState(activity, "RumStorageQueue")).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void unityWrapperForms() throws Exception {
        ObterexSdk.install(activity, TestSupport.settings(server.url(""), "rum-key"));
        ObterexRumWrapper.trackEvent("plain");
        // An empty JSON string still produces an event, named empty_json.
        ObterexRumWrapper.trackEvent("empty_json", "");
        // Six calls are made but only five lines are expected, and the fourth line is already
        // service_monitoring, so this array argument sends nothing.
        ObterexRumWrapper.trackEvent("not_an_object", "[1,2]");
        ObterexRumWrapper.trackEvent("with_json", "{\"gold\":10}");
        // The short form has no tracing ids, so the properties must lack opentracing_trace_id.
        ObterexRumWrapper.traceServiceMonitoring("http://game/api", "GET", "id-1", 10, 200, 20);
        // The long form adds the trace, span and parent ids plus start and end times 1000 and
        // 1500, of which the end time is checked.
        ObterexRumWrapper.traceServiceMonitoring("http://game/api", "POST", "id-2", 11, 500, 21,
                "trace", "span", "parent", 1000L, 1500L);
        TestSupport.await(() -> rum.lines.size() == 5);

        assertEquals("plain", received(0).getString("event"));
        assertEquals("empty_json", received(1).getString("event"));
        assertEquals("with_json", received(2).getString("event"));
        assertEquals(10, received(2).getJSONObject("properties").getInt("gold"));
        JSONObject shortForm = received(3).getJSONObject("properties");
        assertEquals("service_monitoring", received(3).getString("event"));
        assertEquals("http://game/api", shortForm.getString("request_url"));
        assertEquals(200, shortForm.getInt("response_code"));
        assertFalse(shortForm.has("opentracing_trace_id"));
        JSONObject longForm = received(4).getJSONObject("properties");
        assertEquals("span", longForm.getString("opentracing_span_id"));
        assertEquals(1500L, longForm.getLong("request_end_time"));
        assertEquals(500, longForm.getInt("response_code"));
    }
}
