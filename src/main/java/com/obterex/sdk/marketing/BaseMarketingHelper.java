package com.obterex.sdk.marketing;

import com.obterex.sdk.BaseModule;

/**
 * A marketing module (surveys, analytics). Subclasses need a static getInstance, which
 * ObterexSdk.install calls by reflection.
 */
public abstract class BaseMarketingHelper extends BaseModule {
}
