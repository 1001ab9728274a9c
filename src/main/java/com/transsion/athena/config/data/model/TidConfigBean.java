/*
 * fromJSON and toJSON map the bean to and from the stored shape. A text that fromJSON accepts
 * gives back the same shape from toJSON. Parse and build errors are logged through Logger and
 * returned as null.
 */
package com.transsion.athena.config.data.model;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONObject;

import app.athena.util.Logger;

/**
 * A tid with its config, stored as {"tid":..,"tidConfig":{"sessionInterval":..}}.
 */
public class TidConfigBean {
    private int tid;
    private TidConfig tidConfig;

    /**
     * Returns null for text that is no JSON or has no tid.
     */
    @Nullable
    public static TidConfigBean fromJSON(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing tid rejects the whole text, while a missing tidConfig only gives an
            // interval of 0.
            if (!obj.has("tid")) {
                return null;
            }
            TidConfigBean bean = new TidConfigBean();
            // A tid that cannot be read as an int throws here; the catch below logs it and returns
            // null.
            bean.tid = obj.getInt("tid");
            JSONObject config = obj.optJSONObject("tidConfig");
            // optLong gives 0 when sessionInterval is absent or not a number.
            bean.tidConfig = new TidConfig(config != null ? config.optLong("sessionInterval") : 0);
            return bean;
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }
        return null;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject()
                .put("tid", tid)
                .put("tidConfig", new JSONObject().put("sessionInterval", tidConfig.getSessionInterval()));
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }
        // Reached only after the catch, so null means the JSON could not be built.
        return null;
    }

    public int getTid() {
        return tid;
    }

    public TidConfig getTidConfig() {
        return tidConfig;
    }
}
