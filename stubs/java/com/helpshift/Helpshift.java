// Plain stand-in for the Helpshift SDK, an in-app support service (conversations with agents and
// FAQs). Class and member names follow the SDK's public API as far as ObterexHelpshiftHelper calls
// it. It opens the conversation and FAQ screens as activities whose intent carries the install's
// platform id and domain and the options given, as a JSON string under "config". Unread counts
// come from its own state: no agent answers here, so no reply is ever unread. The cached count is
// answered at once; a count fetched from the server arrives later on the main thread.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {
    private static final String ACTION_CONVERSATION = "com.helpshift.CONVERSATION";
    private static final String ACTION_FAQS = "com.helpshift.FAQS";

    private static String platformId;
    private static String domain;
    private static HelpshiftEventsListener listener;
    private static int serverUnreadCount;
    private static int cachedUnreadCount;

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
        Helpshift.platformId = platformId;
        Helpshift.domain = domain;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        Helpshift.listener = listener;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        open(activity, ACTION_CONVERSATION, config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        open(activity, ACTION_FAQS, config);
    }

    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        if (!shouldFetchFromServer) {
            sendUnreadCount(cachedUnreadCount, true);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cachedUnreadCount = serverUnreadCount;
                sendUnreadCount(serverUnreadCount, false);
            }
        });
    }

    private static void sendUnreadCount(int count, boolean fromCache) {
        if (listener == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(HelpshiftEvent.DATA_MESSAGE_COUNT, count);
        data.put(HelpshiftEvent.DATA_MESSAGE_COUNT_FROM_CACHE, fromCache);
        listener.onEventOccurred(HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT, data);
    }

    private static void open(Activity activity, String action, Map<String, Object> config) {
        Intent intent = new Intent(action)
                .putExtra("platformId", platformId)
                .putExtra("domain", domain)
                .putExtra("config", new JSONObject(config).toString());
        activity.startActivity(intent);
    }
}
