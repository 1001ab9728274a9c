/*
 * Static helpers shared by the Athena code: they build a device identifier, format the default
 * time zone's offset, read Wi-Fi and mobile data state from ConnectivityManager, and read debug
 * switches from AthenaConfig. Two pieces of shared state, the cached device id and the cached
 * mobile data flag, survive between calls and are returned again when a fresh lookup yields
 * nothing or is skipped. Failures in platform calls are logged through the shared logger and
 * turned into empty, false or fallback values rather than thrown.
 */
package app.athena.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AthenaUtil {

    /**
     * Shared logger tagged "Athena", with log heads on and borders off; KeyStoreHelper logs
     * through it too.
     */
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder()
            .setGlobalTag("Athena")
            .setLogHeadSwitch(true).setBorderSwitch(false)
            .create();

    /**
     * Last identifier handed out, kept across calls so that a later empty lookup still returns the
     * earlier value.
     */
    private static String deviceId;
    /**
     * Cached result of updateNetworkState, false until that method sets it; calls made with Wi-Fi
     * reported as disconnected return it as is.
     */
    private static AtomicBoolean mobileDataEnabled = new AtomicBoolean();

    /**
     * 获取 deviceId
     */
    @NonNull
    public static String getDeviceId() {
        // The advertising id is read on every call and, when present, replaces any cached id;
        // otherwise the order is the cached id, then the Android ID, then a random UUID.
        String id = DeviceInfo.getGAIdInThread();
        if (!TextUtils.isEmpty(id)) {
            deviceId = id;
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceInfo.getAndroidID();
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = generateUuid();
        }
        return deviceId;
    }

    public static String generateUuid() {
        String str;
        // Gives a random UUID in its 36-character string form; if that throws, the current time in
        // milliseconds is returned as text instead.
        try {
            UUID uuid = UUID.randomUUID();
            str = uuid.toString();
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
            str = String.valueOf(System.currentTimeMillis());
        }
        return str;
    }


    /**
     * 获取时区
     */
    public static String getGmtOffset() {
        String timeZone = "";
        try {
            // The raw offset is in milliseconds and excludes daylight saving; dividing by 60000
            // gives minutes, and the sign is split off so that hours and minutes print unsigned.
            // Example: -19800000 ms gives -330 minutes, offset 330, hours 5 and minutes 30, so the
            // result is "GMT-05:30".
            final int rawOffset = TimeZone.getDefault().getRawOffset() / 60000;
            final int offset = (rawOffset >= 0) ? rawOffset : -rawOffset;
            final StringBuilder builder = new StringBuilder(9);
            builder.append("GMT");
            builder.append((rawOffset >= 0) ? '+' : '-');
            appendNum(builder, 2, offset / 60);
            builder.append(':');
            appendNum(builder, 2, offset % 60);
            timeZone = builder.toString();
        } catch (Throwable e) {
            logger.e(Log.getStackTraceString(e));
        }
        // Empty string when the time zone lookup threw.
        return timeZone;
    }

    /**
     * Left-pads value with zeros up to count digits; a longer value is appended whole. Example:
     * count 2 and value 5 give "05", while value 123 gives "123".
     */
    private static void appendNum(final StringBuilder builder, final int count, final int value) {
        final String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * 获取尾数
     */
    public static long getMillisSuffix() {
        // Last two decimal digits of the current time in milliseconds, in the range 0 to 99.
        return System.currentTimeMillis() % 100;
    }

    /**
     * wifi连接状态
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager;
        try {
            // A failed service lookup is logged and handled the same as having no
            // ConnectivityManager, so the method returns false.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
            connectivityManager = null;
        }
        if (connectivityManager == null) return false;
        // Uses the per-type Wi-Fi lookup; a null NetworkInfo also counts as not connected.
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) return false;
        return networkInfo.isConnected();
    }

    /**
     * 更新网络状态
     */
    public static boolean updateNetworkState(Context context, boolean isWifiConnected) {
        // Only a true argument triggers a fresh check; with false, the flag cached by an earlier
        // call is returned unchanged.
        if (isWifiConnected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = null;
                try {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        networks = manager.getAllNetworks();
                    }
                    if (manager != null && networks != null) {

                        // Each network adds to a sum: 1 for a disconnected mobile network, 2 for a
                        // connected one and 4 for any Wi-Fi network. Example: one Wi-Fi network
                        // and one connected mobile network give 4 + 2 = 6, which sets the flag
                        // true; with no networks the sum stays 0 and the flag becomes false.
                        int mobileDataState = 0;
                        for (Network network : networks) {
                            NetworkInfo networkInfo = manager.getNetworkInfo(network);
                            if (networkInfo != null) {
                                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !networkInfo.isConnected()) {
                                    mobileDataState += 1;
                                }
                                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
                                    mobileDataState += 2;
                                }
                                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                    mobileDataState += 4;
                                }
                            }
                        }
                        // Unlisted sums, such as 1, 3 or 7, leave the cached flag unchanged.
                        switch (mobileDataState) {
                            case 6:
                                logger.i("WIFI已连接,移动数据已连接");
                                mobileDataEnabled.set(true);
                                break;
                            // Wi-Fi alone, or Wi-Fi with a disconnected mobile network, still sets
                            // the flag true.
                            case 4:
                            case 5:
                                logger.i("WIFI已连接,移动数据已断开");
                                mobileDataEnabled.set(true);
                                break;
                            case 0:
                                logger.i("WIFI已断开,移动数据已断开");
                                mobileDataEnabled.set(false);
                                break;
                            case 2:
                                logger.i("WIFI已断开,移动数据已连接");
                                mobileDataEnabled.set(true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Reached when no manager or no network list came back; treated as both
                        // links being down.
                        logger.i("WIFI已断开,移动数据已断开");
                        mobileDataEnabled.set(false);
                    }
                } catch (Exception e) {
                    logger.e(Log.getStackTraceString(e));
                }
            } else {
                // Before API 21 the legacy per-type lookups are used; the flag is true when either
                // link is connected, and a null for either type falls through to the last branch
                // and clears it.
                logger.i("API level 小于21");
                try {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        NetworkInfo wifiStateInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        NetworkInfo mobileStateInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (wifiStateInfo != null && mobileStateInfo != null
                                && wifiStateInfo.isConnected() && mobileStateInfo.isConnected()) {
                            logger.i("WIFI已连接,移动数据已连接");
                            mobileDataEnabled.set(true);
                        } else if (wifiStateInfo != null && mobileStateInfo != null
                                && wifiStateInfo.isConnected() && !mobileStateInfo.isConnected()) {
                            logger.i("WIFI已连接,移动数据已断开");
                            mobileDataEnabled.set(true);
                        } else if (wifiStateInfo != null && mobileStateInfo != null
                                && !wifiStateInfo.isConnected() && mobileStateInfo.isConnected()) {
                            logger.i("WIFI已断开,移动数据已连接");
                            mobileDataEnabled.set(true);
                        } else {
                            logger.i("WIFI已断开,移动数据已断开");
                            mobileDataEnabled.set(false);
                        }
                    }
                } catch (Exception e) {
                    logger.e(Log.getStackTraceString(e));
                }
            }
        }
        // Returns the cached flag, including when an exception above left it untouched.
        return mobileDataEnabled.get();

    }

    /**
     * Integer division truncates toward zero: 25000 gives 2 and 9999 gives 0.
     */
    public static int toTenThousandUnit(int capacity) {
        return capacity / 10000;
    }

    public static boolean isDebugEnabled() {
        // Unlike isRemoteEnabled, this also turns on when the system log level for the "Athena"
        // tag allows DEBUG.
        return AthenaConfig.isDebugMode() || AthenaConfig.isLogEnabled() || Log.isLoggable("Athena", Log.DEBUG);
    }

    /**
     * Returns 4 for values from 1000 to 9999, 8 for values from 10000000 to 99999999, and -1 for
     * anything else, such as 12345 or any negative number.
     */
    public static int getDigitLength(int value) {
        int l = -1;
        if (value <= 9999 && value > 999) {
            l = 4;
        }
        if (value <= 99999999 && value > 9999999) {
            l = 8;
        }
        return l;
    }


    /**
     * True when AthenaConfig has either logging or debug mode on.
     */
    public static boolean isRemoteEnabled() {
        return AthenaConfig.isLogEnabled() || AthenaConfig.isDebugMode();
    }

}
