/*
 * Answers questions about installed apps, connectivity, the carrier and process uptime through the
 * activity that ContextUtils reports as current. With no such activity, it answers false or an
 * empty string. ping is the only asynchronous call: it opens a TCP socket on its own thread and
 * reports the result through pingCallBack. isNetWorkAvailable is a shared flag that these methods
 * never compute.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Facts about the system the game runs on, read through the current activity.
 */
public class SystemUtil {
    private static final int PING_TIMEOUT_MS = 3000;
    private static final int DEFAULT_PORT = 80;

    /**
     * Kept current by the network tracking that ObterexSdk.install starts.
     */
    public static boolean isNetWorkAvailable = true;

    public interface pingCallBack {
        void connect(boolean isConnected);
    }

    public static boolean isAppInstall(String packageName) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        try {
            // getPackageInfo throws when the package is not found, and the catch turns that into
            // false.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkConnected() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Tells on another thread whether a TCP connection to the host ("name" or "name:port") opens.
     */
    public static void ping(final pingCallBack callBack, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = host;
                int port = DEFAULT_PORT;
                // Splitting at the last colon, when it is past position 0, takes the port off the
                // end. "game-host:8080" gives port 8080, "game-host" keeps 80, and a leading colon
                // stays in the name.
                int colon = host.lastIndexOf(':');
                if (colon > 0) {
                    name = host.substring(0, colon);
                    port = Integer.parseInt(host.substring(colon + 1));
                }
                boolean connected;
                try (Socket socket = new Socket()) {
                    // The connect waits at most three seconds. A timeout, an unknown host and a
                    // refusal all count as not connected.
                    socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MS);
                    connected = true;
                } catch (Exception e) {
                    connected = false;
                }
                // The callback runs on the new thread, so callers must move to the main thread
                // before they touch views.
                callBack.connect(connected);
            }
        }).start();
    }

    public static String getCarrierName() {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * Milliseconds since the app's process started.
     */
    public static long getAppLiveTime() {
        // Both clocks count from boot, deep sleep included. A process that started at 100000 ms,
        // read at 160000 ms, has lived 60000 ms.
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }
}
