package com.obterex.sdk.bi.events;

/**
 * The KPI event of a player session's end.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {

    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
    }
}
