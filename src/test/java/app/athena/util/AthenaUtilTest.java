/*
 * Robolectric tests of AthenaUtil, FirebaseEventLogger and TrackHeader. Most of what they cover is
 * cached in static state: the logger singleton, the device id, CoreUtil's context and the network
 * state. The tests reset this state through setStatic or the tearDown method, and they check
 * results through return values and ShadowLog entries. The network test relies on the order of its
 * calls, because each result depends on the state the earlier calls left behind. Time zone,
 * advertising id and AthenaConfig flags are restored after each test, so no test depends on the
 * order in which tests run.
 */
package app.athena.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.athena.entry.header.TrackHeader;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AthenaUtilTest {
    private Context context;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreUtil.init(context);
        // Saved so that tearDown can undo the time zone changes made by the GMT offset test.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        // Each of these is static, so without this reset it would leak into the next test.
        TimeZone.setDefault(zone);
        DeviceInfo.setGAId(null);
        AthenaConfig.setDebugMode(false);
        AthenaConfig.setLogEnabled(false);
    }

    /**
     * Writes a private static field through reflection, used to drop cached singletons and ids so
     * that the code under test computes them again.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Passes when any message logged under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firebaseEventReachesAnalyticsOnceCoreIsInitialised() throws Exception {
        // Dropping the cached instance makes getInstance build a new logger after CoreUtil has
        // been initialised.
        setStatic(FirebaseEventLogger.class, "instance", null);
        FirebaseEventLogger.getInstance().logEvent("first", new Bundle());
        assertTrue(logged("FirebaseAnalytics", "logEvent first"));
    }

    @Test
    public void firebaseCallsBeforeInitUseUpTheAttempts() throws Exception {
        setStatic(FirebaseEventLogger.class, "instance", null);
        // With CoreUtil's context cleared, the new logger is created and used before init.
        setStatic(CoreUtil.class, "context", null);
        // Three calls before init use up the attempts. Per the assertion below, even the call made
        // after init must log no logEvent line.
        for (int i = 0; i < 3; i++) {
            FirebaseEventLogger.getInstance().logEvent("early", new Bundle());
        }
        CoreUtil.init(context);
        FirebaseEventLogger.getInstance().logEvent("late", new Bundle());
        assertFalse(logged("FirebaseAnalytics", "logEvent"));
    }

    @Test
    public void deviceIdPrefersAdvertisingIdThenAndroidIdThenUuid() throws Exception {
        // Clears the cached id so that getDeviceId computes it again.
        setStatic(AthenaUtil.class, "deviceId", null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String uuid = AthenaUtil.getDeviceId();
        // 36 is the length of a UUID string with hyphens, 8-4-4-4-12, which is what is expected
        // when neither an advertising id nor an Android id exists.
        assertEquals(36, uuid.length());

        setStatic(AthenaUtil.class, "deviceId", null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", AthenaUtil.getDeviceId());

        // The cached id is not cleared first, so the test expects the advertising id to take
        // precedence even over an id computed earlier.
        DeviceInfo.setGAId("gaid-1");
        assertEquals("gaid-1", AthenaUtil.getDeviceId());
    }

    @Test
    public void gmtOffsetEastAndWestWithMinutes() {
        // Both zones have offsets that include minutes, 5:45 east and 3:30 west, so both signs and
        // the minute part are checked.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        assertEquals("GMT+05:45", AthenaUtil.getGmtOffset());
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals("GMT-03:30", AthenaUtil.getGmtOffset());
    }

    /**
     * Sets up the shadow networks: wifi adds a connected Wi-Fi network, and mobileConnected adds a
     * mobile network that is up or down, or none at all when it is null. It then returns what
     * updateNetworkState(context, true) reports.
     */
    private boolean networkState(boolean wifi, Boolean mobileConnected) {
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE));
        shadow.clearAllNetworks();
        if (wifi) {
            shadow.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED));
        }
        if (mobileConnected != null) {
            shadow.addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(
                    mobileConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true,
                    mobileConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // Cleared just before the call, so logged only sees lines from this update.
        ShadowLog.clear();
        return AthenaUtil.updateNetworkState(context, true);
    }

    @Test
    public void networkStateFollowsTheNetworkSum() {
        // The expected results are true whenever at least one network is connected. Each connected
        // combination must also log its own message under the Athena tag.
        assertFalse(networkState(false, null));
        assertTrue(networkState(false, true));
        assertTrue(logged("Athena", "WIFI已断开,移动数据已连接"));
        assertFalse(networkState(false, null));
        assertTrue(networkState(true, null));
        assertTrue(logged("Athena", "WIFI已连接,移动数据已断开"));
        assertTrue(networkState(true, false));
        assertTrue(logged("Athena", "WIFI已连接,移动数据已断开"));
        assertTrue(networkState(true, true));
        assertTrue(logged("Athena", "WIFI已连接,移动数据已连接"));
        // Without Wi-Fi reported, the cached state is returned unchanged.
        assertFalse(networkState(false, null));
        // Called with false, the update reports false here after the last setup with no networks.
        assertFalse(AthenaUtil.updateNetworkState(context, false));
    }

    @Test
    public void wifiConnectedReadsTheWifiNetworkInfo() {
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE));
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(AthenaUtil.isWifiConnected(context));
        // A null Wi-Fi entry must give false, not an exception.
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(AthenaUtil.isWifiConnected(context));
    }

    @Test
    public void debugAndRemoteFlagsFollowAthenaConfig() {
        // Both flags are false by default, and either setLogEnabled or setDebugMode turns both on;
        // tearDown turns both settings off again.
        assertFalse(AthenaUtil.isDebugEnabled() || AthenaUtil.isRemoteEnabled());
        AthenaConfig.setLogEnabled(true);
        assertTrue(AthenaUtil.isDebugEnabled() && AthenaUtil.isRemoteEnabled());
        AthenaConfig.setLogEnabled(false);
        AthenaConfig.setDebugMode(true);
        assertTrue(AthenaUtil.isDebugEnabled() && AthenaUtil.isRemoteEnabled());
    }

    @Test
    public void trackHeaderAddsAndroidIdOnlyWithoutAdvertisingId() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        TrackHeader header = new TrackHeader();
        header.setTrackId(7);
        header.setGaid("gaid-1");
        JSONObject json = new JSONObject();
        header.fillFields(json);
        assertEquals(7, json.getInt("tid"));
        assertEquals("gaid-1", json.getString("gaid"));
        // With an advertising id set, fillFields writes tid, gaid, tz and vid but no aid.
        assertTrue(json.has("tz") && json.has("vid") && !json.has("aid"));

        // An empty advertising id counts as missing, so the Android id is written as aid.
        header.setGaid("");
        json = new JSONObject();
        header.fillFields(json);
        assertEquals("android-1", json.getString("aid"));
    }
}
