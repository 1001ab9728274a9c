/*
 * Stand-in for com.transsion.core.deviceinfo.DeviceInfo, the maker's core library, which is not
 * to be had here. The Android ID is read from the platform; the advertising-ID service is stood
 * in for by the id last given to setGAId, null until then.
 */
package com.transsion.core.deviceinfo;

import android.provider.Settings;

import com.transsion.core.CoreUtil;

public class DeviceInfo {
    private static volatile String gaid;

    public static String getAndroidID() {
        return Settings.Secure.getString(CoreUtil.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getGAIdInThread() {
        return gaid;
    }

    public static void setGAId(String id) {
        gaid = id;
    }
}
