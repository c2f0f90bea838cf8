package com.obterex.sdk.utils;

import com.obterex.sdk.internal.ObterexStringRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the data (log) requests off the main thread, apart from the SDK's other requests.
 */
public class DataRequestNetworkUtils {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void add(ObterexStringRequest request) {
        pool.execute(request);
    }
}
