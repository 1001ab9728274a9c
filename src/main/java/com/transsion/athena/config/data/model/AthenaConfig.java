/*
 * Shared static settings of the library. aesKey is null until the app assigns it. The directory
 * names are relative, and the example resolves them under the app's files dir. Each flag keeps its
 * value until it is set again, so tests reset it after use.
 */
package com.transsion.athena.config.data.model;

/**
 * Static settings of the library. The app sets aesKey before track and event files are read.
 */
public class AthenaConfig {

    /**
     * A fixed 16-byte array. It is public and final, but its elements can still be changed by any
     * caller.
     */
    public static final byte[] IV = {
            0x41, 0x74, 0x68, 0x65, 0x6e, 0x61, 0x2d, 0x49,
            0x56, 0x2d, 0x31, 0x36, 0x62, 0x79, 0x74, 0x65};

    public static byte[] aesKey;

    public static final String trackFileDir = "athena_track";

    public static final String eventFileDir = "athena_event";

    private static boolean debugMode;
    private static boolean logEnabled;
    /**
     * The only flag here that starts true.
     */
    private static boolean eventFileEnabled = true;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes by default.
     */
    private static long dbSizeLimit = 5 * 1024 * 1024L;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        AthenaConfig.debugMode = debugMode;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void setLogEnabled(boolean logEnabled) {
        AthenaConfig.logEnabled = logEnabled;
    }

    public static boolean isEventFileEnabled() {
        return eventFileEnabled;
    }

    public static void setEventFileEnabled(boolean eventFileEnabled) {
        AthenaConfig.eventFileEnabled = eventFileEnabled;
    }

    public static long getDbSizeLimit() {
        return dbSizeLimit;
    }

    public static void setDbSizeLimit(long dbSizeLimit) {
        AthenaConfig.dbSizeLimit = dbSizeLimit;
    }
}
