package sdk.track.core.policy;

import app.athena.core.config.GlobalConfig;

/**
 * Reads the stored remote config: which tids count as realtime, and where each tid's data goes.
 */
public class TrackPolicy {

    /**
     * True only for tids in the config's "debugtids".
     */
    public boolean isRealtime(int tid) {
        return GlobalConfig.getInstance().getRemoteConfig().getGlobalConfig().containsDebugTid(tid);
    }

    public String getTidUrl(int tid) {
        return GlobalConfig.getInstance().getRemoteConfig().getTidUrl(tid);
    }
}
