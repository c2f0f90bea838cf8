/*
 * Abstracts how a CGLog implementation is obtained, so callers depend only on buildLog.
 */
package com.obterex.sdk.utils.LogUtils;

/**
 * Log Factory
 */
public interface CGLogFactory {
    CGLog buildLog();
}
