/*
 * Tests the console gate of CGLogUtil and the records RumLog sends and keeps. The helper printed
 * sends one record at one level through logToTerminal and counts the lines ShadowLog captured
 * under this logger's tag. The RUM test installs the SDK against a StubServer and reads the JSON
 * lines the "/rum" intake receives. The file test checks the map RumLog keeps per class and
 * method. The logging flag, the white-list flag and the RumLog set are shared across tests, so
 * reset turns them off and clears the set.
 */
package com.obterex.sdk;

import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.LogUtils.LogParams;
import com.obterex.sdk.utils.LogUtils.RumLog;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * The tag is a fixed prefix, a hyphen and the class name given to CGLogUtil. The file test
     * relies on the same form for class "Login".
     */
    private static final String TAG = "🍺[centuryGame]🍺-LoggingTest";
    private final CGLogUtil log = new CGLogUtil("core", "LoggingTest");

    @After
    public void reset() {
        log.setLog(false);
        log.setInWhiteList(false);
        RumLog.clearLogSet();
    }

    private int printed(CGLog.LogLevel level) {
        // Clearing first makes the count cover only the line this single call printed.
        ShadowLog.clear();
        log.logToTerminal(log.setBuilder().logLevel(level).logs("message").build());
        return ShadowLog.getLogsForTag(TAG).size();
    }

    @Test
    public void printGateFollowsLevelEnableAndWhitelist() {
        // The levels fall into three tiers here. e prints even with both flags off, v and w need
        // the white list, and d and m need logging enabled.
        log.setLog(false);
        assertEquals(1, printed(CGLog.LogLevel.e));
        assertEquals(0, printed(CGLog.LogLevel.w));

        log.setInWhiteList(true);
        assertEquals(1, printed(CGLog.LogLevel.v));
        assertEquals(1, printed(CGLog.LogLevel.w));
        assertEquals(0, printed(CGLog.LogLevel.d));
        assertEquals(0, printed(CGLog.LogLevel.m));

        log.setLog(true);
        assertEquals(1, printed(CGLog.LogLevel.d));
        assertEquals(1, printed(CGLog.LogLevel.m));
    }

    @Test
    public void rumRecordsReachTheServerWithSteps() throws Exception {
        StubServer server = new StubServer();
        LogIntake rum = server.add("/rum", new LogIntake("rum_tag", "rum-key"));
        try {
            // The SDK is pointed at the stub server root with key "rum-key", which matches the
            // LogIntake registered on "/rum".
            ObterexSdk.install(TestSupport.activity(), TestSupport.settings(server.url(""), "rum-key"));
            for (String state : new String[]{"first", "second"}) {
                // The method name, state and error code reach the server as service_name,
                // current_state and error_code inside "properties".
                log.logToTerminal(log.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .methodName("login").eTag("etag").currentState(state).errorCode(7).logs("details").build());
            }
            // A bi record is printed only, never sent.
            log.logToTerminal(log.setBuilder().logType(CGLog.LogType.bi).logLevel(CGLog.LogLevel.e).logs("bi").build());
            // Records are sent asynchronously, so the test polls until both have arrived.
            TestSupport.await(() -> rum.lines.size() >= 2);

            JSONObject first = new JSONObject(rum.lines.get(0)).getJSONObject("properties");
            JSONObject second = new JSONObject(rum.lines.get(1)).getJSONObject("properties");
            assertEquals("server_log", new JSONObject(rum.lines.get(0)).getString("event"));
            assertEquals("first", first.getString("current_state"));
            assertEquals("login", first.getString("service_name"));
            assertEquals(7, first.getInt("error_code"));
            // Consecutive records carry consecutive step numbers, whatever the first one is.
            assertEquals(first.getInt("step") + 1, second.getInt("step"));
            // The pause gives any late send time to arrive. An exact count of 2 then shows the bi
            // record stayed local.
            Thread.sleep(200);
            assertEquals(2, rum.lines.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void logToFileKeepsTheFirstRecordOfEachClassAndMethod() throws Exception {
        LogParams params = new LogParams.Builder().className("Login").methodName("init")
                .logLevel(CGLog.LogLevel.d).logs("p=1").build();
        RumLog.getInstance().logToFile(params);
        // With logging off, logToFile creates no map at all, so getLogMap returns null rather than
        // an empty object.
        assertNull("disabled logging stores nothing", RumLog.getLogMap());

        log.setLog(true);
        ShadowLog.clear();
        RumLog.getInstance().logToFile(params);
        // The repeated call neither prints nor adds an entry, because the key "Login-init" (class,
        // hyphen, method) is already present.
        RumLog.getInstance().logToFile(params);
        assertEquals(1, ShadowLog.getLogsForTag("🍺[centuryGame]🍺-Login").size());
        JSONObject entry = RumLog.getLogMap().getJSONObject("Login-init");
        assertEquals("p=1", entry.getString("params"));
        assertEquals(1, RumLog.getLogMap().length());

        // clearLogSet drops the whole map. The same record is then printed and stored again, which
        // brings the console count for the tag to 2.
        RumLog.clearLogSet();
        assertNull(RumLog.getLogMap());
        RumLog.getInstance().logToFile(params);
        assertTrue(RumLog.getLogMap().has("Login-init"));
        assertEquals(2, ShadowLog.getLogsForTag("🍺[centuryGame]🍺-Login").size());
    }
}
