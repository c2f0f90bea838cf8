package com.obterex.sdk.bi.events;

/**
 * The KPI event of a new player.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }

    /**
     * The new player is the one named, not the one signed in.
     */
    public BiKpiNewUserEvent(String fpid) {
        this();
        attributes.addProperty("user_id", fpid);
    }
}
