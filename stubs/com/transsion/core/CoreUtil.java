/*
 * Stand-in for com.transsion.core.CoreUtil, the maker's core library, which is not to be had
 * here. It only keeps the application context that the app hands in.
 */
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }
}
