package com.obterex.sdk.bi.events;

/**
 * The kind of a BI event: Core for the KPI events, Custom for the game's own. Stored offline
 * events are purged by age per tag.
 */
public enum EventTag {
    Core,
    Custom
}
