package com.obterex.sdk.db.bean;

import com.obterex.sdk.bi.events.EventTag;

/**
 * A BI event kept in the database while it could not be sent: its JSON, its tag, the fpid of
 * the user it was traced for (empty before login) and the time it was traced.
 */
public class BiBean {
    private long id;
    private EventTag tag;
    private String bi_json;
    private String fpid;
    private long time;

    /**
     * A bean not stored yet: the database gives it its id.
     */
    public BiBean(EventTag tag, String bi_json, String fpid, long time) {
        this(0, tag, bi_json, fpid, time);
    }

    public BiBean(long id, EventTag tag, String bi_json, String fpid, long time) {
        this.id = id;
        this.tag = tag;
        this.bi_json = bi_json;
        this.fpid = fpid;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public EventTag getTag() {
        return tag;
    }

    public String getBi_json() {
        return bi_json;
    }

    public String getFpid() {
        return fpid;
    }

    public long getTime() {
        return time;
    }
}
