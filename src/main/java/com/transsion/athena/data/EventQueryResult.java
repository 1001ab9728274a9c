package com.transsion.athena.data;

/**
 * One page of stored events: their texts joined by newlines, the last _id read, and whether more
 * rows may follow it.
 */
public class EventQueryResult {
    /**
     * The fields are final and set once by the constructor.
     */
    public final int tid;
    public final String events;
    /**
     * Read position to continue from on the next page.
     */
    public final long lastId;
    public final int count;
    public final boolean isMore;

    public EventQueryResult(int tid, String events, long lastId, int count, boolean isMore) {
        this.tid = tid;
        this.events = events;
        this.lastId = lastId;
        this.count = count;
        this.isMore = isMore;
    }
}
