/*
 * Holds the header fields stamped into each event's JSON: tid, time zone offset, GAID and app
 * version name, with the Android ID added when the GAID is empty.
 */
package com.transsion.athena.entry.header;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import app.athena.util.AthenaUtil;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import org.json.JSONObject;

public class TrackHeader {
    private int trackId;
    private String timeZone;
    private String gaid;
    private String versionName;

    /**
     * Version name and GMT offset are read once here, so later changes to them are not seen by
     * this instance.
     */
    public TrackHeader() {
        versionName = "";
        timeZone = "";
        versionName = AppUtil.getVersionName();
        timeZone = AthenaUtil.getGmtOffset();
    }

    public void setGaid(@NonNull String gaid) {
        this.gaid = gaid;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * Keys that already exist in the JSON are overwritten. Failures are logged and not thrown, so
     * the JSON may be left partly filled.
     */
    public void fillFields(JSONObject json) {
        try {
            json.put("tid", this.trackId);
            json.put("tz", timeZone);
            json.put("gaid", gaid);
            // without a GAID the Android ID is sent instead
            if (TextUtils.isEmpty(gaid)) {
                json.put("aid", DeviceInfo.getAndroidID());
            }
            json.put("vid", versionName);
        } catch (Exception e) {
            AthenaUtil.logger.error(Log.getStackTraceString(e));
        }
    }
}
