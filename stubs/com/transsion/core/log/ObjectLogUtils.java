/*
 * Stand-in for com.transsion.core.log.ObjectLogUtils, the maker's core library, which is not to
 * be had here. It writes through android.util.Log under the global tag; the head switch puts the
 * caller's class and method before the message, the border switch frames it.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {
    private final String tag;
    private final boolean logHead;
    private final boolean border;

    private ObjectLogUtils(Builder builder) {
        tag = builder.globalTag;
        logHead = builder.logHead;
        border = builder.border;
    }

    public void e(String msg) {
        Log.e(tag, format(msg));
    }

    public void error(String msg) {
        Log.e(tag, format(msg));
    }

    public void d(String msg) {
        Log.d(tag, format(msg));
    }

    public void debug(String msg) {
        Log.d(tag, format(msg));
    }

    public void i(String msg) {
        Log.i(tag, format(msg));
    }

    public void info(String msg) {
        Log.i(tag, format(msg));
    }

    private String format(String msg) {
        if (logHead) {
            // [0] getStackTrace, [1] format, [2] the level method, [3] its caller
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if (trace.length > 3) {
                msg = trace[3].getClassName() + "." + trace[3].getMethodName() + ": " + msg;
            }
        }
        return border ? "| " + msg + " |" : msg;
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logHead;
        private boolean border;

        public Builder setGlobalTag(String tag) {
            globalTag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            logHead = on;
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            border = on;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
