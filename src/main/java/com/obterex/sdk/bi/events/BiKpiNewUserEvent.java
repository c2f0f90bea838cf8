package com.obterex.sdk.bi.events;

/**
 * The KPI event of a new player.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
