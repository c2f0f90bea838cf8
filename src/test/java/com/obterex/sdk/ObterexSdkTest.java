package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obterex.example.ExampleLauncher;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.obterex.sdk.utils.VerificationTool.VerificationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest {

    @Test
    public void installSetsUpModulesAndCallApiReachesThem() throws Exception {
        Activity activity = TestSupport.activity();
        // Only the stored values are checked afterwards; the test itself sends nothing to these
        // addresses.
        JSONObject settings = TestSupport.settings("http://127.0.0.1:1", "key")
                .put("environment", "sandbox")
                .put("config_endpoint_backup", "http://127.0.0.1:2");
        ObterexSdk.install(activity, settings);
        assertEquals("sandbox", RuntimeConstantsUtils.getEnvironment());
        assertEquals("http://127.0.0.1:2", RuntimeConstantsUtils.getConfigEndpointBackup());
        // "Rum.getAppId" selects module Rum and its method getAppId. A missing module or a missing
        // method gives null, not an exception.
        assertEquals("test.app", ObterexSdk.callApi("Rum.getAppId", null));
        assertNull("a module that is not installed", ObterexSdk.callApi("Missing.getAppId", null));
        assertNull("a method the module lacks", ObterexSdk.callApi("Rum.missing", null));
        // In a fresh process, before the first onResume, the app counts as not in the foreground.
        String name = ContextUtils.class.getName();
        byte[] bytes;
        // The class bytes come from the test class path and are defined again in a child loader.
        // This gives a second ContextUtils whose static initializer runs anew and whose static
        // fields are untouched.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        Class<?> fresh = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
        // Reflection is needed because the redefined class is not the type this test compiles
        // against.
        assertEquals(false, fresh.getMethod("getIsAppInForeground").invoke(null));
        ObterexSdk.onResume();
        assertTrue(ContextUtils.getIsAppInForeground());
        ObterexSdk.onPause();
        assertFalse(ContextUtils.getIsAppInForeground());

        // The network tracking follows the device's connectivity.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow report no connection. The broadcast then makes
        // the SDK's receiver read the connectivity state again.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The flag is set on the receiver's path, so the test polls instead of asserting
        // immediately.
        TestSupport.await(() -> !SystemUtil.isNetWorkAvailable);
    }

    @Test
    public void verificationMessagesReachTheListener() throws Exception {
        // The listener must be bound on loopback port 9999 before BiSendToPc connects; a backlog
        // of 1 suffices for the single message.
        try (ServerSocket listener = new ServerSocket(9999, 1, InetAddress.getByName("127.0.0.1"))) {
            // This points VerificationUtils at this machine. The finally block passes null so
            // later tests are not sent here.
            VerificationUtils.resetHost("127.0.0.1");
            VerificationUtils.BiSendToPc("trace", "event", 1);
            try (Socket socket = listener.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder text = new StringBuilder();
                // Bytes are read one at a time until the text ends with '}', which is enough for
                // this single flat JSON object.
                while (!text.toString().endsWith("}")) {
                    text.append((char) in.read());
                }
                OutputStream out = socket.getOutputStream();
                // The "ok" line answers the sender before the socket closes.
                out.write("ok\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                JSONObject message = new JSONObject(text.toString());
                assertEquals("bi", message.getString("module"));
                assertEquals("trace", message.getString("action"));
                assertEquals("event", message.getString("msg"));
                assertEquals(1, message.getInt("status"));
            }
        } finally {
            VerificationUtils.resetHost(null);
        }
    }

    @Test
    public void exampleRuns() throws Exception {
        // runExample returns the records its server received: one level_up event carrying level 2.
        List<String> received = ExampleLauncher.runExample();
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("\"event\":\"level_up\""));
        assertTrue(received.get(0).contains("\"level\":2"));
    }
}
