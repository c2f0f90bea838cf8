package com.obterex.sdk.bi.events;

import com.obterex.sdk.bi.ObterexBi;

/**
 * The KPI event of a player session's start.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {

    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }

    /**
     * Tracing a session start marks the BI session started, which onStart, onStop and
     * onUserLogout of ObterexBi look at.
     */
    @Override
    public void trace() {
        ObterexBi.setIsSessionStarted(true);
        super.trace();
    }
}
