/*
 * Holds one app's pulled configuration: its identifiers, the pull-scheduling state nextPullTime
 * and requestTimes, and a list of per-tid configuration beans. parse builds an instance from JSON,
 * and toJSON writes the same keys back, so a stored object can be reloaded. canPullConfig reads
 * the schedule to decide whether another pull is allowed, and scheduleNextPull resets it. The tid
 * list is a CopyOnWriteArrayList, so lookups and serialization iterate over a snapshot even if
 * beans are added concurrently.
 */
package com.transsion.athena.config.data.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.athena.util.Logger;

public class AppConfig {
    private int appId;
    private long version;
    /**
     * -1 means no schedule yet; canPullConfig then always allows a pull.
     */
    private long nextPullTime = -1;
    private int requestTimes = 0;
    private int traffic;
    private int dimension;
    private List<TidConfigBean> tidConfigBeans = new CopyOnWriteArrayList<>();


    /**
     * Returns null for empty input, and also when appId, nextPullTime, requestTimes, version,
     * traffic or tidConfigs is missing or mistyped, because the get calls throw and the catch logs
     * the error and falls through. dimension is optional and stays 0 when absent.
     */
    @Nullable
    static AppConfig parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            AppConfig appConfig = new AppConfig();
            appConfig.appId = obj.getInt("appId");
            appConfig.nextPullTime = obj.getLong("nextPullTime");
            appConfig.requestTimes = obj.getInt("requestTimes");
            appConfig.version = obj.getLong("version");
            appConfig.traffic = obj.getInt("traffic");
            if (obj.has("dimension")) {
                // dimension 可能是对象，也可能是整数
                JSONObject dimensionObj = obj.optJSONObject("dimension");
                if (dimensionObj != null) {
                    appConfig.dimension = CollectionUtils.parseDimension(dimensionObj);
                } else {
                    // A value that is not an object goes through optInt, which accepts a number or
                    // a numeric string and otherwise gives 0.
                    appConfig.dimension = obj.optInt("dimension");
                }
            }

            JSONArray tidConfigBeanArray = obj.getJSONArray("tidConfigs");
            if (tidConfigBeanArray != null && tidConfigBeanArray.length() > 0) {
                for (int i = 0, j = tidConfigBeanArray.length(); i < j; i++) {
                    // Entries for which fromJSON returns null are skipped, so one bad entry does
                    // not fail the whole parse.
                    TidConfigBean tidConfigBean = TidConfigBean.fromJSON(tidConfigBeanArray.getString(i));
                    if (tidConfigBean != null) {
                        appConfig.tidConfigBeans.add(tidConfigBean);
                    }
                }
            }

            return appConfig;
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }

        return null;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public List<TidConfigBean> getTidConfigBeans() {
        return tidConfigBeans;
    }

    public void addTidConfigBean(TidConfigBean tidConfigBean) {
        this.tidConfigBeans.add(tidConfigBean);
    }

    /**
     * Linear scan that returns the first bean with a matching tid, or null when none matches.
     */
    public TidConfigBean getTidConfigBean(int tid) {
        for (TidConfigBean configBean : tidConfigBeans) {
            if (configBean.getTid() == tid) {
                return configBean;
            }
        }

        return null;
    }

    public long getNextPullTime() {
        return nextPullTime;
    }

    public void setRequestTimes(int requestTimes) {
        this.requestTimes = requestTimes;
    }

    public int getRequestTimes() {
        return requestTimes;
    }

    public int getTraffic() {
        return traffic;
    }

    public void setTraffic(int traffic) {
        this.traffic = traffic;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    /**
     * Taken from the first bean only; returns 0 when the list is empty.
     */
    public long getSessionInterval() {
        if (CollectionUtils.isEmpty(tidConfigBeans)) {
            return 0;
        }
        return tidConfigBeans.get(0).getTidConfig().getSessionInterval();
    }

    /**
     * Also resets requestTimes, so the attempt count starts over from this new pull time.
     */
    public void scheduleNextPull(long nextRequestTime) {
        this.nextPullTime = nextRequestTime;
        requestTimes = 0;
    }

    /**
     * This method never increments requestTimes, so the cap only works if callers update it
     * through setRequestTimes. Example with pullInterval 43,200,000: a gap of +1,000,000 is
     * allowed only while requestTimes < defaultPullTimes. A gap of -1,000,000 (schedule in the
     * future) is refused. A gap of ±50,000,000 reschedules to now and is allowed.
     */
    public boolean canPullConfig(long pullInterval, int defaultPullTimes) {
        long currentTime = System.currentTimeMillis();
        if (nextPullTime == -1 || pullInterval == -1) {
            return true;
        }

        long timeGap = currentTime - nextPullTime;
        if (Math.abs(timeGap) >= pullInterval) {
            scheduleNextPull(currentTime);
            return true;
        } else if (timeGap >= 0) {
            return requestTimes < defaultPullTimes;
        } else {
            return false;
        }
    }

    /**
     * Writes exactly the keys parse reads, so parse(toJSON().toString()) restores the same fields;
     * returns null if serialization throws.
     */
    public JSONObject toJSON() {
        try {
            JSONArray jTidConfigs = new JSONArray();
            for (TidConfigBean configBean : tidConfigBeans) {
                jTidConfigs.put(configBean.toJSON());
            }

            return new JSONObject()
                .put("appId", appId)
                .put("nextPullTime", nextPullTime)
                .put("requestTimes", requestTimes)
                .put("version", version)
                .put("traffic", traffic)
                .put("dimension", dimension)
                .put("tidConfigs", jTidConfigs);
        } catch (Exception e) {
            Logger.e(Log.getStackTraceString(e));
        }

        return null;
    }
}
