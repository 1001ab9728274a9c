package com.transsion.sysinfo;

import android.util.Log;

import app.athena.util.AthenaUtil;

/**
 * A failure of the event store, with where it happened as its message.
 */
public class TrackException extends Exception {

    /**
     * Shared by the whole process.
     */
    private static int excludedTid = -1;

    public TrackException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only logs; nothing is thrown.
     */
    public static void report(TrackException e) {
        AthenaUtil.logger.e(Log.getStackTraceString(e));
    }

    public static void track(String where, Exception e) {
        report(new TrackException(where, e));
    }

    /**
     * The tid whose rows cleanupOldestEvents keeps; -1 for none.
     */
    public static int getExcludedTid() {
        return excludedTid;
    }

    public static void setExcludedTid(int tid) {
        excludedTid = tid;
    }
}
