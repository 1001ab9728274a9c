/*
 * Collects a track's properties in one JSONObject through chained add calls.
 */
package com.transsion.athena.data;

import android.util.Log;

import org.json.JSONObject;

import app.athena.util.AthenaUtil;

/**
 * The properties of one track.
 */
public class TrackData {
    /**
     * getProperties returns this live object, not a copy, so changes made through it show up here.
     */
    private final JSONObject properties = new JSONObject();

    public TrackData add(String key, int value) {
        return put(key, value);
    }

    public TrackData add(String key, String value) {
        return put(key, value);
    }

    /**
     * A rejected value, such as a null key, is logged and skipped, so the chain still goes on.
     */
    private TrackData put(String key, Object value) {
        try {
            properties.put(key, value);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
        return this;
    }

    public boolean has(String key) {
        return properties.has(key);
    }

    public JSONObject getProperties() {
        return properties;
    }
}
