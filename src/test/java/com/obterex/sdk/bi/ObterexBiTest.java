/*
 * Tests the BI module against a "/bi" handler that wraps a LogIntake and records, for each request
 * that added lines, how many events it carried. accepted sums these counts, and received(n) idles
 * the main looper until n events are in, then parses every line. Tests install through
 * ObterexSdk.install with biSettings, whose cache_threshold sets how many events are held before a
 * send. They trace events and check names, order, batch sizes and properties. The session id,
 * session-started flag, offline mode and isTraceBiToRum are reset around each test, and
 * setInitialized writes BaseModule's moduleInitialized flag so a test can wait for
 * re-initialisation.
 */
package com.obterex.sdk.bi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.StubServer;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexBiTest {
    /**
     * Milliseconds in one day, used to backdate stored events.
     */
    private static final long DAY = 86400000L;
    private final ObterexBi bi = ObterexBi.getInstance();
    /**
     * Event count of each accepted request, in arrival order; guarded by its own monitor because
     * the server thread appends while the test reads.
     */
    private final List<Integer> batches = new ArrayList<>();
    private StubServer server;
    private LogIntake intake;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        intake = new LogIntake("bi_tag", "bi-key");
        // The BI intake, noting how many events each accepted request held.
        server.add("/bi", (HttpHandler) exchange -> {
            // Synchronised so that the before and after counts belong to one request; a refused
            // request adds no lines and so no entry.
            synchronized (batches) {
                int before = intake.lines.size();
                intake.handle(exchange);
                if (intake.lines.size() > before) batches.add(intake.lines.size() - before);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextUtils.clearSessionId();
        ObterexBi.setIsSessionStarted(false);
    }

    @After
    public void tearDown() {
        server.stop();
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.clearSessionId();
        ObterexBi.isTraceBiToRum = false;
    }

    private JSONObject biSettings(int threshold) throws Exception {
        return new JSONObject().put("bi_app_tag", "bi_tag").put("bi_app_key", "bi-key").put("data_version", "2.0")
                .put("log_server_url", server.url("/bi")).put("cache_threshold", threshold);
    }

    private JSONObject settings(JSONObject bi) throws Exception {
        return new JSONObject().put("game_id", "1001").put("game_key", "game-key").put("environment", "sandbox").put("Bi", bi);
    }

    private void setInitialized(boolean initialized) throws Exception {
        Field field = BaseModule.class.getDeclaredField("moduleInitialized");
        field.setAccessible(true);
        field.setBoolean(bi, initialized);
    }

    private int accepted() {
        synchronized (batches) {
            int sum = 0;
            for (int batch : batches) sum += batch;
            return sum;
        }
    }

    /** Waits (5 s at most) for the server to accept n events, and answers them all. */
    private List<JSONObject> received(int n) throws Exception {
        // Up to 100 rounds of 50 ms, stopping once n events are in. Asserting the exact size
        // afterwards also catches extra events, and the lines are copied before reading.
        for (int i = 0; i < 100 && accepted() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<JSONObject> events = new ArrayList<>();
        for (String line : new ArrayList<>(intake.lines)) events.add(new JSONObject(line));
        assertEquals(n, events.size());
        return events;
    }

    private static List<String> names(List<JSONObject> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) names.add(event.getString("event"));
        return names;
    }

    @Test
    public void tracesEventsByNameInBatchesOfTheThreshold() throws Exception {
        // Before initialize an event is dropped, with a toast in the sandbox.
        ContextUtils.setCurrentActivity(activity);
        // The sandbox environment is what makes the dropped event show a toast.
        RuntimeConstantsUtils.initialize("sandbox", "");
        setInitialized(false);
        bi.traceEvent("early", new JSONObject());
        assertEquals("[CaltaNix error] bi module has not initialed", ShadowToast.getTextOfLatestToast());

        // Threshold 3: the first three events go in one request, and the next three in another.
        ObterexSdk.install(activity, settings(biSettings(3)));
        // The "ignored" property does not survive; this event's properties arrive empty.
        bi.traceEvent("session_start", new JSONObject().put("ignored", 1));
        bi.traceEvent("session_end", new JSONObject());
        bi.traceEvent("new_user", new JSONObject());
        received(3);
        bi.traceEvent("payment", new JSONObject().put("amount", 5));
        bi.traceEvent("level_up", new JSONObject().put("level", 2));
        // A raw event is a whole event object and counts toward the threshold as the sixth event.
        bi.traceRawEvent(new JSONObject().put("event", "raw"));
        received(6);
        bi.traceEvent("quit", new JSONObject());
        // flush sends the one event below the threshold, giving batches 3, 3, 1.
        bi.flush();
        List<JSONObject> events = received(7);
        assertEquals(Arrays.asList(3, 3, 1), batches);
        assertEquals(Arrays.asList("session_start", "session_end", "new_user", "payment", "level_up", "raw", "quit"), names(events));
        assertEquals("bi_tag", events.get(0).getString("app_tag"));
        assertEquals("2.0", events.get(0).getString("data_version"));
        assertEquals(0, events.get(0).getJSONObject("properties").length());
        assertEquals(5, events.get(3).getJSONObject("properties").getInt("amount"));
        assertEquals(2, events.get(4).getJSONObject("properties").getInt("level"));
    }

    @Test
    public void usesTheBackupEndpointOnlyWhenTheMainHostIsDown() throws Exception {
        // Main host up: the backup (a path the server lacks) is not used.
        setInitialized(false);
        // The flag was cleared first, so the loop that follows waits until this install has
        // initialised the module again.
        ObterexSdk.install(activity, settings(biSettings(1).put("log_server_url_backup", server.url("/none"))));
        for (int i = 0; i < 100 && !bi.isModuleInitialized(); i++) Thread.sleep(50);
        bi.traceEvent("via_main", new JSONObject());
        received(1);

        int deadPort;
        // The socket is closed straight away, so connections to the port it had fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        setInitialized(false);
        // The main URL points at that closed port and the backup at the real intake, so the event
        // must arrive through the backup.
        ObterexSdk.install(activity, settings(biSettings(1).put("log_server_url", "http://127.0.0.1:" + deadPort + "/bi")
                .put("log_server_url_backup", server.url("/bi"))));
        for (int i = 0; i < 100 && !bi.isModuleInitialized(); i++) Thread.sleep(50);
        bi.traceEvent("via_backup", new JSONObject());
        assertEquals(Arrays.asList("via_main", "via_backup"), names(received(2)));
    }

    @Test
    public void traceDataKeepsTheBiChannel() throws Exception {
        ObterexSdk.install(activity, settings(biSettings(100)));
        // Channels -1, 4 and 5 reach BI, while 2 and 0 do not; null properties are accepted.
        ObterexSdk.traceData("all", null, -1);
        ObterexSdk.traceData("bi_only", new JSONObject().put("k", "v"), 4);
        ObterexSdk.traceData("mixed", new JSONObject(), 5);
        ObterexSdk.traceData("other", new JSONObject(), 2);
        ObterexSdk.traceData("none", new JSONObject(), 0);
        bi.flush();
        List<JSONObject> events = received(3);
        assertEquals(Arrays.asList("all", "bi_only", "mixed"), names(events));
        assertEquals("v", events.get(1).getJSONObject("properties").getString("k"));
    }

    @Test
    public void paymentsTraceSuccessAndFailureEvents() throws Exception {
        ObterexSdk.install(activity, settings(biSettings(100)));
        JSONObject payment = new JSONObject().put("real_amount", "0.99").put("real_currency", "USD")
                .put("virtual_currency", "100").put("product_type", "inapp").put("title", "Gems").put("type", "buy");
        // Complete payment info gives a payment event: title becomes product_name, the second
        // argument becomes order_id, and app_store is google_play.
        ObterexSdk.logPayment("gems", "GPA.1", "cargo", payment, null);
        // A payment without its required fields traces nothing.
        ObterexSdk.logPayment("gems", "GPA.2", "cargo", new JSONObject().put("real_amount", "1"), null);
        // With no payment info and failure info given, a payment_fail event follows, carrying the
        // product id, type as purchase_type, and the failure info as a JSON string under error.
        ObterexSdk.logPayment("gems", "", "cargo", null, new JSONObject().put("type", "buy").put("error_original", "declined"));
        bi.flush();
        List<JSONObject> events = received(2);
        assertEquals(Arrays.asList("payment", "payment_fail"), names(events));
        JSONObject paid = events.get(0).getJSONObject("properties");
        assertEquals("0.99", paid.getString("real_amount"));
        assertEquals("Gems", paid.getString("product_name"));
        assertEquals("GPA.1", paid.getString("order_id"));
        assertEquals("google_play", paid.getString("app_store"));
        JSONObject failed = events.get(1).getJSONObject("properties");
        assertEquals("gems", failed.getString("product_id"));
        assertEquals("buy", failed.getString("purchase_type"));
        assertEquals("declined", new JSONObject(failed.getString("error")).getString("error_original"));
    }

    @Test
    public void sessionStartAndEndFollowTheLifecycle() throws Exception {
        ObterexSdk.install(activity, settings(biSettings(100)));
        bi.traceEvent("session_start", new JSONObject());
        // No session id: neither start nor destroy traces.
        ObterexSdk.onStart();
        ObterexSdk.onDestroy();
        // With a session, onStart traces session_start for fp1 and onStop traces session_end. The
        // first three events arrive as one request without flush, far below the threshold of 100,
        // so a lifecycle call sends them.
        ContextUtils.startSession("fp1");
        ObterexSdk.onStart();
        ObterexSdk.onStop();
        received(3);
        ObterexSdk.logUserLogout();
        // The session is over: neither a second logout, a start nor a stop traces.
        ObterexSdk.logUserLogout();
        ObterexSdk.onStart();
        ObterexSdk.onStop();
        ObterexSdk.onDestroy();
        bi.flush();
        List<JSONObject> events = received(5);
        assertEquals(Arrays.asList(3, 2), batches);
        assertEquals(Arrays.asList("session_start", "session_start", "session_end", "session_end", "session_end"), names(events));
        assertEquals("fp1", events.get(1).getString("user_id"));
        // The last event carries the session id ContextUtils still holds.
        assertEquals(ContextUtils.getSessionId(), events.get(4).getString("session_id"));
    }

    @Test
    public void unsentEventsSurviveAPauseAndStayQueued() throws Exception {
        ObterexSdk.install(activity, settings(biSettings(2)));
        bi.traceEvent("a", new JSONObject());
        // Pausing with one event below the threshold of 2 must keep it for the next queue.
        ObterexSdk.onPause();
        // A new queue, as after the process ended while paused.
        ObterexSdk.install(activity, settings(biSettings(2)));
        ObterexSdk.onResume();
        // Resuming twice must not duplicate "a": exactly three events and one request are
        // expected.
        ObterexSdk.onResume();
        // Outside offline mode, a batch that can't be sent stays queued for the next send.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo up = manager.getActiveNetworkInfo();
        // With no active network "b" is not sent, although the threshold is reached; once the
        // network is back, sending "c" carries all three together.
        shadowOf(manager).setActiveNetworkInfo(null);
        bi.traceEvent("b", new JSONObject());
        shadowOf(manager).setActiveNetworkInfo(up);
        bi.traceEvent("c", new JSONObject());
        assertEquals(Arrays.asList("a", "b", "c"), names(received(3)));
        assertEquals(Collections.singletonList(3), batches);
    }

    private void networkChanged() {
        // Broadcasting the connectivity change and idling lets the SDK's receiver see the new
        // network state.
        activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineEventsAreStoredPurgedAndResentInBatches() throws Exception {
        // In offline mode, events traced while the network is down are stored in the database.
        ContextUtils.setIsOffLineMode(true);
        ObterexSdk.install(activity, settings(biSettings(1).put("offline_timeout", 0).put("offline_kpi_timeout", 10)));
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo up = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        networkChanged();
        bi.traceEvent("while_down", new JSONObject());

        ObterexDBInstance db = ObterexDBInstance.getInstance();
        long now = System.currentTimeMillis();
        // Stored rows: 23 custom events one day old, and "mine" for fp2. Custom 4 days old is
        // beyond 3 days and purged; core 20 days old is within 28 and kept; core 30 days old is
        // purged.
        for (int i = 0; i < 23; i++) {
            db.addBiBean(new BiBean(EventTag.Custom, "{\"event\":\"c" + i + "\",\"properties\":{}}", "", now - DAY));
        }
        db.addBiBean(new BiBean(EventTag.Custom, "{\"event\":\"mine\",\"user_id\":\"fp2\",\"properties\":{}}", "fp2", now));
        // A timeout of 0 days becomes 3; a KPI timeout under 28 days becomes 28.
        db.addBiBean(new BiBean(EventTag.Custom, "{\"event\":\"old_custom\",\"properties\":{}}", "", now - 4 * DAY));
        db.addBiBean(new BiBean(EventTag.Core, "{\"event\":\"core\",\"properties\":{}}", "", now - 20 * DAY));
        db.addBiBean(new BiBean(EventTag.Core, "{\"event\":\"old_core\",\"properties\":{}}", "", now - 30 * DAY));
        // Events without their own user take fp9 and install_ts 1000 from this record; "mine"
        // keeps fp2 and gets no install_ts.
        LocalStorageUtils.save(activity, "created_ts", new JSONObject().put("fpid", "fp9").put("created_ts", 1000).toString());

        shadowOf(manager).setActiveNetworkInfo(up);
        networkChanged();
        // 26 = while_down + 23 custom + mine + core; the purged rows never arrive.
        List<JSONObject> events = received(26);
        // Sent rows are deleted from the database, so the loop waits until both tags are empty.
        for (int i = 0; i < 100 && db.getAllBiBeansByTag(EventTag.Custom).size() + db.getAllBiBeansByTag(EventTag.Core).size() > 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(db.getAllBiBeansByTag(EventTag.Custom).isEmpty());
        assertTrue(db.getAllBiBeansByTag(EventTag.Core).isEmpty());
        List<Integer> sizes = new ArrayList<>(batches);
        // The three requests may arrive in any order, so their sizes are sorted before being
        // compared with 1, 5, 20.
        Collections.sort(sizes);
        assertEquals(Arrays.asList(1, 5, 20), sizes);
        List<String> names = names(events);
        assertTrue(names.containsAll(Arrays.asList("while_down", "c0", "c22", "mine", "core")));
        for (JSONObject event : events) {
            boolean mine = event.getString("event").equals("mine");
            assertEquals(mine ? "fp2" : "fp9", event.getString("user_id"));
            assertEquals(!mine, event.getJSONObject("properties").has("install_ts"));
            if (!mine) assertEquals(1000, event.getJSONObject("properties").getLong("install_ts"));
        }
    }

    @Test
    public void testModeBroadcastsOnStopAndDebugTracesToRum() throws Exception {
        PackageInfo bitest = new PackageInfo();
        bitest.packageName = "com.diandian.bitestswitch";
        bitest.applicationInfo = new ApplicationInfo();
        bitest.applicationInfo.packageName = bitest.packageName;
        // The broadcast action names this package; installing it is what switches test mode on
        // here.
        shadowOf(activity.getPackageManager()).installPackage(bitest);
        LogIntake rum = server.add("/rum", new LogIntake("rum_tag", "rum-key"));
        // debug on plus a Rum block makes BI events traced to RUM as well.
        ObterexSdk.install(activity, settings(biSettings(1).put("debug", true)).put("Rum", new JSONObject()
                .put("app_id", "app").put("app_tag", "rum_tag").put("app_key", "rum-key")
                .put("endpoint", server.url("/rum")).put("data_version", "1.0")));
        ContextUtils.startSession("fp1");
        bi.traceEvent("session_start", new JSONObject());
        ObterexSdk.onStop();

        Intent sent = null;
        // The last broadcast with the matching action is kept. Its bi_test_file_path extra is
        // parsed as a JSON array of the recorded events, and its game_id extra carries the game
        // id.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.diandian.bitestswitch".equals(intent.getAction())) sent = intent;
        }
        JSONArray recorded = new JSONArray(sent.getStringExtra("bi_test_file_path"));
        assertEquals(1, recorded.length());
        assertEquals("session_start", recorded.getJSONObject(0).getString("event"));
        assertEquals("1001", sent.getStringExtra("game_id"));

        boolean traced = false;
        // The RUM copy arrives later than the broadcast, so the RUM lines are polled for up to
        // five seconds.
        for (int i = 0; i < 100 && !traced; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (String line : new ArrayList<>(rum.lines)) traced |= line.contains("\"event\":\"session_start\"");
        }
        assertTrue(traced);
    }

    @Test
    public void answersTheDevicesAdvertisingId() throws Exception {
        ObterexSdk.install(activity, settings(biSettings(1)));
        String expected = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        String id = null;
        // The id is fetched after install returns, so the loop polls until it matches what
        // AdvertisingIdClient answers.
        for (int i = 0; i < 100 && !expected.equals(id = bi.getGooglePlayAdId()); i++) Thread.sleep(50);
        assertEquals(expected, id);
    }
}
