/*
 * Single shared factory whose buildLog always hands out the RumLog singleton, so every caller gets
 * the same logger.
 */
package com.obterex.sdk.utils.LogUtils;

/**
 * Rum Factory
 */
public class RumFactory implements CGLogFactory {

    private static RumFactory mInstance = new RumFactory();

    private RumFactory() {
    }

    public static RumFactory getInstance() {
        return mInstance;
    }

    @Override
    public CGLog buildLog() {
        return RumLog.getInstance();
    }

}
