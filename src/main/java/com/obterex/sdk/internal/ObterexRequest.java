/*
 * Runs one HTTP exchange each time run() is called, on whichever thread calls it. It opens an
 * HttpURLConnection from the stored method, URL and headers, writes the body when there is one,
 * reads the whole answer as UTF-8 text and hands it to the subclass's parse. Network failures,
 * timeouts and parse exceptions all become a VolleyError. Only the callback moves to the main
 * looper, through deliver; the network work and the parsing stay on the calling thread.
 */
package com.obterex.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * An HTTP request (a POST unless a subclass gives another method and headers) run by
 * NetworkUtils or DataRequestNetworkUtils. A 2xx answer goes to the listener, anything else to the
 * error listener, both on the main looper.
 */
public abstract class ObterexRequest<T> implements Runnable {
    /**
     * Used for both connecting and reading; going over either throws, and run turns that into an
     * error delivery.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final String contentType;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    protected ObterexRequest(String url, String body, String contentType,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // An empty header map makes the header loop in run a no-op.
        this("POST", url, Collections.<String, String>emptyMap(), body, contentType, listener, errorListener);
    }

    /**
     * A request with its own method and headers; a null body sends none, as for a GET.
     */
    protected ObterexRequest(String method, String url, Map<String, String> headers, String body, String contentType,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.contentType = contentType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Called on the thread running run(), not the main thread; anything it throws reaches the
     * error listener.
     */
    protected abstract T parse(String response) throws Exception;

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type among them.
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which can be null; read then yields
            // "", so a 404 with no body reports "HTTP 404: ". A 3xx status still reads the normal
            // stream but falls to the error branch below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            connection.disconnect();
            if (status >= 200 && status < 300) {
                deliver(parse(text), null);
            } else {
                deliver(null, new VolleyError("HTTP " + status + ": " + text));
            }
        } catch (Exception e) {
            deliver(null, new VolleyError(e));
        }
    }

    /**
     * Reads the stream to its end, closes it and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private void deliver(final T result, final VolleyError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null error means success, so a null result from parse still goes to
                // onResponse.
                if (error == null) {
                    listener.onResponse(result);
                } else {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }
}
