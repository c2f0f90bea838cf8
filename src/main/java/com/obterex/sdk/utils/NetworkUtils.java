package com.obterex.sdk.utils;

import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's JSON requests off the main thread.
 */
public class NetworkUtils {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void add(ObterexJsonRequest request) {
        pool.execute(request);
    }
}
