/*
 * Keeps a disk-backed FIFO of RUM payload strings and uploads them one at a time to the endpoint.
 * A single-thread pool runs the init, addQueue and sendQueueFirst tasks in the order they were
 * submitted, so the queue is loaded from the file before any add or send touches it, and each
 * change to the deque is written back to that file. sendFirstImpl peeks at the head and
 * sendRequest posts it. On success the callback removes the head and moves on to the next element.
 * On error it retries the same head up to five times, then reschedules through a main-looper
 * handler after five minutes.
 */
package com.obterex.sdk.rum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DataRequestNetworkUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;
import com.obterex.sdk.utils.ObjectStorageUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RumStorageSmart {
    private static final String TAG = RumStorageSmart.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core",TAG);

    private static final String QUEUE_FILENAME = "RumStorageQueue";

    private String appTag;
    private String appKey;
    private String endpoint;
    private static final int SEND_RETRY = 101;

    private Context mContext;

    /**
     * The head is the element being uploaded; it is removed only after a successful response, so a
     * failed upload keeps it for the next attempt.
     */
    private Deque<String> storageQueue;
    /**
     * Set by sendFirstImpl when a request starts so that only one element is in flight; cleared on
     * success, on retry and when there is no network; created inside the init task just before
     * storageQueue is assigned.
     */
    private AtomicBoolean isSending;

    private ExecutorService mPool;
    private Handler retryHandler;

    public RumStorageSmart(Context context, String tag, String key, String endpointUrl){
        appTag = tag;
        appKey = key;
        endpoint = endpointUrl;
        mContext = context;
        mPool = Executors.newSingleThreadExecutor();
        init();
        // Runs on the main thread; the delayed SEND_RETRY posted after the retry limit is reached
        // ends up here.
        retryHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEND_RETRY) {
                    sendRetryImpl();
                }
            }
        };
    }

    /**
     * Runs on the pool, which runs one task at a time in order, so addQueue and sendQueueFirst
     * tasks find the queue read.
     */
    public void init(){
        if (mPool != null && !mPool.isShutdown()){
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    isSending = new AtomicBoolean();
                    readQueueOrCreate();
                }
            });
        }
    }

    public void addQueue(final String element){
        if (!mPool.isShutdown()){
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    if (storageQueue != null){
                        synchronized (storageQueue){
                            storageQueue.add(element);
                            // The whole queue is rewritten after each add, so pending elements
                            // survive a process restart.
                            ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("write data:" + element)
                                    .build());
                        }
                    }
                }
            });
        }
    }

    public void sendQueueFirst(){
        if (!mPool.isShutdown()){
            mPool.submit(new Runnable() {
                @Override
                public void run() {
                    sendFirstImpl();
                }
            });
        }
    }

    /**
     * Removes only the persisted file; the in-memory deque keeps its elements, and the next
     * writeState writes them out again.
     */
    public boolean deleteQueue() {
        if (mContext != null)
            return mContext.deleteFile(QUEUE_FILENAME);
        return false;
    }

    private void sendFirstImpl() {
        if (storageQueue != null){
            synchronized (storageQueue){
                if (!storageQueue.isEmpty()
                        && !isSending.getAndSet(true)) {
                    String element = storageQueue.peek();
                    // Example: "a\n\nb\nc" becomes "a\nb\nc" and splits into 3 lines, so num=3 in
                    // the URL; the raw element is passed on, and sendRequest collapses blank lines
                    // again for the body.
                    String elements = element.replaceAll("\n\n","\n");
                    String [] lines = TextUtils.split(elements,"\n");
                    final int lineCount = lines.length;
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("send element:" + element + ",queue:" + storageQueue.size()).build());
                    sendRequest(lineCount, element);
                }
            }
        }
    }

    private void sendNextImpl(){
        if (storageQueue!=null){
            synchronized (storageQueue){
                if (!storageQueue.isEmpty()){
                    // Order matters: remove, persist, clear the flag, then send; if the flag were
                    // still set, getAndSet in sendFirstImpl would see true and the chain would
                    // stop.
                    storageQueue.removeFirst();
                    ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                    isSending.set(false);
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("send next element current queue:" + storageQueue.size()).build());
                    sendFirstImpl();
                }
            }
        }
    }

    /**
     * The failed request left the flag set, so it is cleared before the same head is sent again.
     */
    private void sendRetryImpl() {
        if (isSending != null){
            isSending.set(false);
        }
        sendFirstImpl();
    }

    @SuppressWarnings("unchecked")
    synchronized private void readQueueOrCreate() {
        try {
            storageQueue = (Deque<String>) ObjectStorageUtils.readState(
                    mContext, QUEUE_FILENAME);
        }
        catch (Exception e) {
            storageQueue = null;
            e.printStackTrace();
        }
        if (storageQueue == null) {
            storageQueue = new LinkedBlockingDeque<String>();
        }
    }

    /**
     * Static, so shared by all instances and reset only by a successful response; once past
     * MAX_RETRY, each later failure goes straight to the five-minute delay until one request
     * succeeds.
     */
    private static AtomicInteger retryTimes = new AtomicInteger(0);
    private static final int MAX_RETRY = 5;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long RETRY_INTERVAL = 5 * 60 * 1000;

    /**
     * http请求
     * @param lineCount 元素条数
     *  @param message 请求元素
     */
    private void sendRequest(final int lineCount, final String message) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The same timestamp string is placed in the URL next to the signature.
        String signature = ContextUtils.makeSignature(appTag, timestamp, appKey);
        // Returns before any request is built; the element stays at the head of the queue.
        if (endpoint == null){
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM events flushed, endpoint==null").build());
            return;
        }
        StringBuilder url = new StringBuilder(endpoint)
                .append("?tag=")
                .append(appTag)
                .append("&timestamp=")
                .append(timestamp)
                .append("&num=")
                .append(lineCount)
                .append("&signature=")
                .append(signature);
        ObterexStringRequest request = new ObterexStringRequest(url.toString()
                , message.replaceAll("\n\n","\n")
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM element flushed, request success element: " + message).build());
                if (RumStorageSmart.retryTimes.get()!=0){
                    RumStorageSmart.retryTimes.set(0);
                }
                sendNextImpl();
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.fillInStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM element flushed, request error: " + volleyError.toString()).build());

                // Example: failures one to five (times 1 to 5) sleep 100 ms and resend at once;
                // the sixth gives times 6 > MAX_RETRY and posts SEND_RETRY after RETRY_INTERVAL.
                int times = RumStorageSmart.retryTimes.incrementAndGet();
                if (times <= MAX_RETRY) {
                    //占用100ms
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("poor net retry, this " + times + " times!").build());
                    sendRetryImpl();
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("overside max retry times, retry at 5 min").build());
                    if (retryHandler != null){
                        retryHandler.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                    }
                }
            }
        });
        // Without a network no request is queued; the flag is cleared so a later sendQueueFirst
        // can try the same head again.
        if (SystemUtil.isNetworkConnected()) {
            DataRequestNetworkUtils.add(request);
        }else{
            isSending.set(false);
        }
    }

    /**
     * shutdown lets tasks already submitted finish; after it, addQueue and sendQueueFirst do
     * nothing. A pending delayed retry is also removed.
     */
    public void release(){
        if (mPool!=null){
            mPool.shutdown();
        }
        if (retryHandler!=null && retryHandler.hasMessages(SEND_RETRY)){
            retryHandler.removeMessages(SEND_RETRY);
        }
    }
}
