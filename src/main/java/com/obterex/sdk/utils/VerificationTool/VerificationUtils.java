/*
 * Sends one JSON message per call, with module, action, msg and status fields, to a TCP listener
 * at the host set by resetHost on port 9999, and reads back one reply line. Work runs on a shared
 * pool of five threads, so calls return at once and sends may finish in any order. The named
 * wrappers differ only in the module string they pass.
 */
package com.obterex.sdk.utils.VerificationTool;

import android.text.TextUtils;

import com.obterex.sdk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Sends verification messages as JSON over TCP to a tool running on a PC.
 */
public class VerificationUtils {
    private static String LOG_TAG = "VerificationUtils";
    private static final int TCP_SERVER_PORT = 9999;
    private static ExecutorService sendPool = Executors.newFixedThreadPool(5);
    private static String HOST = null;

    public static void sendToPc(final String module, final String action, final String msg, final int status) {
        // Until resetHost gives a non-empty host, every send is dropped after a notice.
        if (TextUtils.isEmpty(HOST)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "VerificationUtils is unuseful, host is null");
            return;
        }
        sendPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    // Connecting gives up after 1000 milliseconds, which raises an IOException
                    // caught below.
                    socket.connect(new InetSocketAddress(HOST, TCP_SERVER_PORT), 1000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    JSONObject json = new JSONObject();
                    try {
                        json.put("module", module);
                        json.put("msg", msg);
                        json.put("action", action);
                        json.put("status", status);
                    } catch (JSONException e) {
                        // A failed put only prints the trace; the message is still sent with
                        // whatever fields were added.
                        e.printStackTrace();
                    }
                    String sendMsg = json.toString();

                    out.write(sendMsg);
                    out.flush();
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sent: " + sendMsg);
                    // readLine blocks until the listener sends a line or closes the connection; a
                    // closed connection yields null, which is logged as the text null.
                    String receiveMsg = reader.readLine() + System.getProperty("line.separator");
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "received: " + receiveMsg);

                    socket.close();

                } catch (UnknownHostException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "UnknownHostException");
                    e.printStackTrace();
                } catch (IOException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "IOException");
                    e.printStackTrace();
                }
            }
        });
    }

    public static void FunctionSendToPc(String action, String msg, int status) {
        sendToPc("function", action, msg, status);
    }

    public static void BiSendToPc(String action, String msg, int status) {
        sendToPc("bi", action, msg, status);
    }

    public static void RequestUrlSendToPc(String action, String msg, int status) {
        sendToPc("RequestUrl", action, msg, status);
    }

    public static void AdjustSendToPc(String action, String msg, int status) {
        sendToPc("adjust", action, msg, status);
    }

    /**
     * Setting null or an empty string turns sending off again.
     */
    public static void resetHost(String localHost) {
        HOST = localHost;
    }
}
