/*
 * Holds one tid's session interval, which cannot change after construction.
 */
package com.transsion.athena.config.data.model;

/**
 * The settings of one tid.
 */
public class TidConfig {
    private final long sessionInterval;

    public TidConfig(long sessionInterval) {
        this.sessionInterval = sessionInterval;
    }

    public long getSessionInterval() {
        return sessionInterval;
    }
}
