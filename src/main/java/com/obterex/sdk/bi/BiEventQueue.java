package com.obterex.sdk.bi;

import android.content.Context;
import android.text.TextUtils;

import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DataRequestNetworkUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ObjectStorageUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues BI events and sends them to the log server, newline-joined, once the queued events
 * reach the threshold or on forceFlush. A batch that cannot be sent is kept in the database in
 * offline mode, and queued again for the next send otherwise.
 */
public class BiEventQueue {
    private static final String LOG_TAG = BiEventQueue.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);

    private static final String QUEUE_FILENAME = "BiEventQueue";

    /**
     * Static, so events can read them: the app tag and data version of the last queue made.
     */
    private static String appTag;
    private static String dataVersion;

    private final String appKey;
    private final String endpoint;
    private final int threshold;

    private final List<Entry> queue = new ArrayList<>();
    private int queuedCount = 0;

    /**
     * One queued payload: one event's JSON, or several newline-joined, counted as count. fpid and
     * time are the user and the time when it was queued, kept if it goes to the database.
     */
    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        final EventTag tag;
        final String payload;
        final int count;
        final String fpid;
        final long time;

        Entry(EventTag tag, String payload, int count, String fpid, long time) {
            this.tag = tag;
            this.payload = payload;
            this.count = count;
            this.fpid = fpid;
            this.time = time;
        }
    }

    public BiEventQueue(String appTag, String appKey, String dataVersion, String endpoint, int threshold) {
        BiEventQueue.appTag = appTag;
        BiEventQueue.dataVersion = dataVersion;
        this.appKey = appKey;
        this.endpoint = endpoint;
        this.threshold = threshold;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * Queues one event. In debug mode it also goes to RUM, and in test mode its JSON is put in
     * ObterexBi's BiTestArray.
     */
    public void add(BiBaseEvent event) {
        String json = event.toString();
        if (ObterexBi.isTraceBiToRum) {
            ObterexRum.getInstance().traceEvent(new RumTraceNormalEvent(event.eventName, JsonParser.parseString(json).getAsJsonObject()));
        }
        ObterexBi bi = ObterexBi.getInstance();
        if (bi.isBiTestOpen && bi.BiTestArray != null) {
            synchronized (bi.BiTestArray) {
                try {
                    bi.BiTestArray.put(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        add(event.getEventTag(), json, 1);
    }

    /**
     * Queues a raw or offline payload, possibly several newline-joined events, counted as count.
     */
    public void add(EventTag tag, String payload, int count) {
        List<Entry> batch = null;
        synchronized (this) {
            queue.add(new Entry(tag, payload, count, currentFpid(), System.currentTimeMillis()));
            queuedCount += count;
            if (queuedCount >= threshold) {
                batch = takeAll();
            }
        }
        if (batch != null) {
            send(batch);
        }
    }

    public void forceFlush() {
        List<Entry> batch;
        synchronized (this) {
            batch = takeAll();
        }
        if (!batch.isEmpty()) {
            send(batch);
        }
    }

    /**
     * Moves the queued events to a file, so they survive if the process ends while paused.
     */
    public synchronized void saveAll() {
        ObjectStorageUtils.writeState(new ArrayList<>(queue), context(), QUEUE_FILENAME);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("saved " + queue.size() + " queued BI payloads").build());
        queue.clear();
        queuedCount = 0;
    }

    /**
     * Puts the events saved by saveAll back before those queued since, deletes the file, and
     * sends them when they reach the threshold.
     */
    @SuppressWarnings("unchecked")
    public void restoreAll() {
        List<Entry> batch = null;
        synchronized (this) {
            List<Entry> saved = null;
            try {
                saved = (List<Entry>) ObjectStorageUtils.readState(context(), QUEUE_FILENAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (saved == null) {
                return;
            }
            context().deleteFile(QUEUE_FILENAME);
            requeue(saved);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("restored " + saved.size() + " queued BI payloads").build());
            if (queuedCount >= threshold) {
                batch = takeAll();
            }
        }
        if (batch != null) {
            send(batch);
        }
    }

    private static Context context() {
        return ContextUtils.getCurrentActivity();
    }

    private static String currentFpid() {
        UserInfo user = ContextUtils.getCurrentUser();
        return user == null || user.getUid() == null ? "" : user.getUid();
    }

    private List<Entry> takeAll() {
        List<Entry> batch = new ArrayList<>(queue);
        queue.clear();
        queuedCount = 0;
        return batch;
    }

    private void requeue(List<Entry> entries) {
        queue.addAll(0, entries);
        for (Entry entry : entries) {
            queuedCount += entry.count;
        }
    }

    /**
     * Posts the batch newline-joined, signed as RumStorageSmart.sendRequest does. num is the sum
     * of the payloads' counts.
     */
    private void send(final List<Entry> batch) {
        List<String> payloads = new ArrayList<>();
        int num = 0;
        for (Entry entry : batch) {
            payloads.add(entry.payload);
            num += entry.count;
        }
        final String message = TextUtils.join("\n", payloads);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String signature = ContextUtils.makeSignature(appTag, timestamp, appKey);
        // The timestamp in the URL must be the same one used in the signature.
        StringBuilder url = new StringBuilder(endpoint)
                .append("?tag=")
                .append(appTag)
                .append("&timestamp=")
                .append(timestamp)
                .append("&num=")
                .append(num)
                .append("&signature=")
                .append(signature);
        ObterexStringRequest request = new ObterexStringRequest(url.toString(), message, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BI events flushed: " + message).build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BI events flush failed: " + volleyError.toString()).build());
                keepUnsent(batch);
            }
        });
        if (SystemUtil.isNetworkConnected()) {
            DataRequestNetworkUtils.add(request);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("BI events not flushed: no network").build());
            keepUnsent(batch);
        }
    }

    /**
     * In offline mode each event of the batch is stored as a BiBean of its tag, for ObterexBi's
     * offline pass to resend. Otherwise the batch is queued again, ahead of newer events.
     */
    private void keepUnsent(List<Entry> batch) {
        if (ContextUtils.isOffLineMode()) {
            ObterexDBInstance db = ObterexDBInstance.getInstance();
            for (Entry entry : batch) {
                for (String event : TextUtils.split(entry.payload, "\n")) {
                    if (!event.isEmpty()) {
                        db.addBiBean(new BiBean(entry.tag, event, entry.fpid, entry.time));
                    }
                }
            }
        } else {
            synchronized (this) {
                requeue(batch);
            }
        }
    }
}
