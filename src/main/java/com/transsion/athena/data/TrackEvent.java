package com.transsion.athena.data;

import org.json.JSONObject;

/**
 * One event of a batch, with the tid it is stored under.
 */
public class TrackEvent {
    /**
     * Both fields are final.
     */
    public final int tid;
    public final JSONObject event;

    public TrackEvent(int tid, JSONObject event) {
        this.tid = tid;
        this.event = event;
    }
}
