/*
 * Holds the settings that govern config pulling: the interval and threshold, a base URL with
 * optional per-tid overrides, secrets, debug switches, and the scheduling state nextPullTime and
 * requestTimes. parse reads a JSON object with short keys and toJSON writes the same keys back, so
 * the state can be persisted and reloaded. setSecrets keeps the string and byte forms of each
 * secret in parallel lists. canPullConfig gates pulls using the stored interval and schedule, and
 * resets the schedule through setNextPullTime once the gap reaches the interval.
 */
package com.transsion.athena.config.data.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.athena.util.Logger;

public class PullConfig {
    /**
     * Default of 12 hours in milliseconds: 12*60*60*1000 = 43,200,000.
     */
    private long pullInterval = 12 * 60 * 60 * 1000L;
    /**
     * Default of 150,000 ms; setThreshold ignores zero or negative replacements.
     */
    private long threshold = 150 * 1000L;
    private boolean once = true;
    /**
     * Starts empty rather than null; it is the fallback that getTidUrl returns when a tid has no
     * usable override.
     */
    private String url = "";
    private JSONObject tidUrls;
    private long version = 0;
    private long nextPullTime = -1;
    private int requestTimes = 0;
    private boolean debug = false;
    private String debugVersion;
    private List<String> secrets = new ArrayList<String>();
    /**
     * Byte forms of the secrets, in the same order. toJSON does not write them; parse rebuilds
     * them from p through setSecrets.
     */
    private List<byte[]> secretBytes = new ArrayList<byte[]>();
    private List<Integer> debugTids = new ArrayList<Integer>();

    /**
     * The required keys pd, th, once, version, npt, rt and dd throw when absent, which lands in
     * the catch and yields null. url, tidUrls, ddv, p and debugtids are optional and keep their
     * defaults when missing. th is assigned directly here, so the positive-value check in
     * setThreshold does not apply to parsed values.
     */
    @Nullable
    public static PullConfig parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            PullConfig pullConfig = new PullConfig();
            pullConfig.pullInterval = obj.getLong("pd");
            pullConfig.threshold = obj.getLong("th");
            pullConfig.once = obj.getBoolean("once");
            if (obj.has("url")) {
                pullConfig.url = obj.getString("url");
            }
            if (obj.has("tidUrls")) {
                pullConfig.tidUrls = obj.getJSONObject("tidUrls");
            }
            pullConfig.version = obj.getLong("version");
            pullConfig.nextPullTime = obj.getLong("npt");
            pullConfig.requestTimes = obj.getInt("rt");
            pullConfig.debug = obj.getBoolean("dd");
            pullConfig.debugVersion = obj.optString("ddv", null);
            if (obj.has("p")) {
                pullConfig.setSecrets(obj.getJSONArray("p"));
            }
            if (obj.has("debugtids")) {
                pullConfig.setDebugTids(obj.getJSONArray("debugtids"));
            }
            return pullConfig;
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * secrets and secretBytes are rebuilt together so that the same index refers to the same
     * secret in both. A null array leaves both lists unchanged.
     */
    public void setSecrets(JSONArray secretArray) throws JSONException {
        if (secretArray == null) {
            return;
        }

        secrets.clear();
        secretBytes.clear();
        for (int i = 0; i < secretArray.length(); i++) {
            secrets.add(secretArray.getString(i));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            secretBytes.add(secretArray.getString(i).getBytes());
        }
    }

    /**
     * tidUrls is keyed by the tid's decimal string, so tid 7 looks up "7". A missing, empty or
     * unreadable entry falls back to url, which may itself be the empty default.
     */
    public String getTidUrl(int tid) {
        String tidKey = String.valueOf(tid);
        String tidUrl = null;
        if (tidUrls != null && tidUrls.has(tidKey)) {
            try {
                tidUrl = tidUrls.getString(tidKey);
            } catch (Exception e) {
                Logger.e(Log.getStackTraceString(e));
            }
        }
        if (TextUtils.isEmpty(tidUrl)) {
            tidUrl = url;
        }

        return tidUrl;
    }

    public void setTidUrls(JSONObject tidUrls) {
        this.tidUrls = tidUrls;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        if (threshold <= 0) {
            return;
        }
        this.threshold = threshold;
    }

    public int getRequestTimes() {
        return requestTimes;
    }

    public void setRequestTimes(int requestTimes) {
        this.requestTimes = requestTimes;
    }

    public boolean isOnce() {
        return once;
    }

    public void setOnce(boolean once) {
        this.once = once;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDebugVersion() {
        return debugVersion;
    }

    public void setDebugVersion(String debugVersion) {
        this.debugVersion = debugVersion;
    }

    public List<byte[]> getSecretBytes() {
        return secretBytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * tid is boxed to an Integer, so contains compares by value.
     */
    public boolean containsDebugTid(int tid) {
        return debugTids.contains(tid);
    }

    public List<Integer> getDebugTids() {
        return debugTids;
    }

    /**
     * Replaces the whole list. Unlike setSecrets, it has no null check on its argument.
     */
    public void setDebugTids(JSONArray debugTids) throws JSONException {
        this.debugTids.clear();
        for (int i = 0, j = debugTids.length(); i < j; i++) {
            this.debugTids.add(debugTids.getInt(i));
        }
    }

    /**
     * Also resets requestTimes, so the attempt count starts over for this pull time.
     */
    public void setNextPullTime(long nextPullTime) {
        this.nextPullTime = nextPullTime;
        requestTimes = 0;
    }

    /**
     * Uses the same rule as AppConfig.canPullConfig, but with the stored pullInterval. With the
     * 43,200,000 default: a gap of +1,000,000 is allowed while requestTimes < defaultPullTimes; a
     * gap of -1,000,000 is refused; a gap of ±50,000,000 resets the schedule to now and is
     * allowed. A pullInterval of -1 disables the check entirely.
     */
    public boolean canPullConfig(int defaultPullTimes) {
        long currentTime = System.currentTimeMillis();
        if (nextPullTime == -1 || pullInterval == -1) {
            return true;
        }
        long timeGap = currentTime - nextPullTime;
        if (Math.abs(timeGap) >= pullInterval) {
            setNextPullTime(currentTime);
            return true;
        } else if (timeGap >= 0) {
            return requestTimes < defaultPullTimes;
        } else {
            return false;
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so a null tidUrls or ddv is simply absent
     * from the output. parse treats both as optional, so the round trip still works. Returns null
     * if serialization throws.
     */
    public JSONObject toJSON() {
        try {
            JSONArray jSecrets = new JSONArray();
            for (String secret : secrets) {
                jSecrets.put(secret);
            }
            JSONArray jDebugTids = new JSONArray();
            for (Integer tid : debugTids) {
                jDebugTids.put(tid);
            }

            return new JSONObject()
                .put("pd", pullInterval)
                .put("th", threshold)
                .put("once", once)
                .put("url", url)
                .put("tidUrls", tidUrls)
                .put("version", version)
                .put("npt", nextPullTime)
                .put("rt", requestTimes)
                .put("dd", debug)
                .put("ddv", debugVersion)
                .put("p", jSecrets)
                .put("debugtids", jDebugTids);
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }

        return null;
    }
}
