/*
 * Stand-in for com.transsion.core.utils.AppUtil, the maker's core library, which is not to be had
 * here. It reads the app's version name from the PackageManager.
 */
package com.transsion.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.transsion.core.CoreUtil;

public class AppUtil {

    public static String getVersionName() {
        try {
            Context context = CoreUtil.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
