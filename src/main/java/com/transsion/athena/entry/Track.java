package com.transsion.athena.entry;

import android.util.Log;

import org.json.JSONObject;

import app.athena.util.AthenaUtil;
import com.transsion.athena.data.TrackData;

/**
 * One event of an app: its tid, name, properties and track flag, stamped when it is made.
 */
public class Track {
    private final int tid;
    private final String eventName;
    private final TrackData data;
    private final int trackFlag;
    /**
     * Stamped when the Track is made, not when it is saved.
     */
    private final long ts;

    public Track(int tid, String eventName, TrackData data, int trackFlag) {
        this.tid = tid;
        this.eventName = eventName;
        this.data = data;
        this.trackFlag = trackFlag;
        this.ts = System.currentTimeMillis();
    }

    public int getTid() {
        return tid;
    }

    public int getTrackFlag() {
        return trackFlag;
    }

    /**
     * A new object on each call: the data's properties with "event" and "ts".
     */
    public JSONObject getJsonData() {
        // Copied through its string form, so edits to the result never reach the TrackData.
        JSONObject json = new JSONObject();
        try {
            if (data != null) {
                json = new JSONObject(data.getProperties().toString());
            }
            // These overwrite any property of the same name. If building fails, the partly filled
            // object is returned.
            json.put("event", eventName);
            json.put("ts", ts);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds a fresh object each call, with the same ts.
        return getJsonData().toString();
    }
}
