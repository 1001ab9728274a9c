/*
 * Exercises the remote configuration in three ways: RemoteConfigStore's encrypted file round trip,
 * RemoteConfig parsing and serialising, and the pull-window checks of AppConfig and PullConfig.
 * The JSON fixtures built at the top feed both the store test and the parse test. The store test
 * first clears the singleton's private dirPath by reflection and expects a null read. It then
 * clears dirReady and sets a directory name and key before writing.
 */
package com.transsion.athena.config.data.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.store.RemoteConfigStore;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Global section: its url is the fallback for any tid missing from tidUrls (tid 10001 in the
     * round-trip test), and "p" holds the single 16-byte secret that getSecret(0) returns.
     */
    static final String GLOBAL = "{\"pd\":1000,\"th\":1,\"once\":true,\"version\":3,\"npt\":-1,\"rt\":0,"
            + "\"dd\":false,\"url\":\"http://shared\",\"tidUrls\":{\"1001\":\"http://own\"},"
            + "\"p\":[\"0123456789abcdef\"],\"debugtids\":[1001]}";
    /**
     * Three app entries: app 0 with tid 1001, app 1 with tid 10001 and a dimension object, and app
     * 2 with tid 20001 and no traffic field. The round-trip test expects only the first two to
     * survive parsing.
     */
    static final String CONFIG = "{\"global_config\":" + GLOBAL + ",\"app_config_list\":["
            + app(0, 1001, "\"traffic\":1,") + "," + app(1, 10001, "\"traffic\":2,\"dimension\":{\"a\":1,\"b\":4},")
            + "," + app(2, 20001, "") + "]}";

    /**
     * Builds one app entry with two tidConfigs, the second lacking a tid. sessionInterval is the
     * tid times ten, so tid 10001 gives 100010. extra is spliced in just before tidConfigs, so
     * when not empty it must end with a comma.
     */
    static String app(int appId, int tid, String extra) {
        return "{\"appId\":" + appId + ",\"nextPullTime\":-1,\"requestTimes\":0,\"version\":1," + extra
                + "\"tidConfigs\":[{\"tid\":" + tid + ",\"tidConfig\":{\"sessionInterval\":" + (tid * 10) + "}},"
                + "{\"notid\":1}]}";
    }

    @Test
    public void storeKeepsTheConfigEncrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoreUtil.init(context);
        RemoteConfigStore store = RemoteConfigStore.getInstance();
        Field dirPath = RemoteConfigStore.class.getDeclaredField("dirPath");
        dirPath.setAccessible(true);
        dirPath.set(store, null);
        // With no directory path set, readConfig is expected to give null rather than throw.
        assertNull(store.readConfig());

        store.dirReady = false;
        store.setDirName("cfg");
        store.setKey("0123456789abcdef".getBytes());
        store.writeConfig(CONFIG);
        assertEquals(CONFIG, store.readConfig());
        File file = new File(context.getFilesDir(), "cfg/remote_config.cfg");
        byte[] onDisk = new byte[(int) file.length()];
        new FileInputStream(file).read(onDisk);
        // Decoding as ISO-8859-1 maps each byte to one char, so a plaintext "global_config" would
        // show up in the string; its absence shows the file is not stored in clear.
        assertFalse(new String(onDisk, "ISO-8859-1").contains("global_config"));
        assertEquals("", store.decodeBuiltinText());
    }

    @Test
    public void configSurvivesARoundTrip() {
        // Parses, serialises and parses again, so every assertion below checks what survives
        // toJSON as well as fromJSON.
        RemoteConfig config = RemoteConfig.fromJSON(RemoteConfig.fromJSON(CONFIG).toJSON());
        // The third app config lacks "traffic" and is skipped; so is the tid config without a tid.
        assertEquals(2, config.getAppConfigs().size());
        assertEquals(2, config.getAllTidConfigBeans().size());
        assertEquals(5, config.findAppConfig(1).getDimension());
        assertEquals(100010, config.findTidConfig(10001).getTidConfig().getSessionInterval());
        // 10002 appears nowhere in CONFIG, so no tid config is found.
        assertNull(config.findTidConfig(10002));
        assertEquals(1, config.findAppConfigByTid(10001).getAppId());
        // Tid 20001 belongs to app 2, which was dropped for lacking traffic, so no app is found
        // for it.
        assertNull(config.findAppConfigByTid(20001));
        assertTrue(config.getGlobalConfig().containsDebugTid(1001));
        assertEquals("http://own", config.getTidUrl(1001));
        assertEquals("http://shared", config.getTidUrl(10001));
        assertArrayEquals("0123456789abcdef".getBytes(), config.getSecret(0));
        // Both an index past the one-entry "p" array and a negative index give null.
        assertNull(config.getSecret(1));
        assertNull(config.getSecret(-1));
        // Malformed JSON gives null rather than an exception.
        assertNull(RemoteConfig.fromJSON("not json"));
    }

    @Test
    public void appConfigPullWindow() {
        AppConfig config = new AppConfig();
        // A fresh AppConfig allows a pull.
        assertTrue(config.canPullConfig(1000, 2));
        long now = System.currentTimeMillis();
        config.scheduleNextPull(now - 100);
        config.setRequestTimes(1);
        // The next pull time has passed, so pulls are allowed while requestTimes is below the
        // limit of 2: 1 passes, 2 fails.
        assertTrue(config.canPullConfig(60000, 2));
        config.setRequestTimes(2);
        assertFalse(config.canPullConfig(60000, 2));
        // An interval of -1 allows a pull even at the request limit.
        assertTrue(config.canPullConfig(-1, 2));
        config.scheduleNextPull(now + 30000);
        assertFalse(config.canPullConfig(60000, 2));
        // 70 s past the scheduled time is more than one 60 s interval, so the pull is allowed
        // despite 5 requests. The count is then reset to 0 and the next pull time moved.
        config.scheduleNextPull(now - 70000);
        config.setRequestTimes(5);
        assertTrue(config.canPullConfig(60000, 2));
        assertEquals(0, config.getRequestTimes());
        assertNotEquals(now - 70000, config.getNextPullTime());
    }

    @Test
    public void pullConfigPullWindow() {
        // Same window rules as AppConfig, except the interval is held by the config (set with
        // setPullInterval) rather than passed to canPullConfig.
        PullConfig config = PullConfig.parse(GLOBAL);
        assertTrue(config.canPullConfig(2));
        config.setPullInterval(60000);
        long now = System.currentTimeMillis();
        config.setNextPullTime(now - 100);
        config.setRequestTimes(1);
        assertTrue(config.canPullConfig(2));
        config.setRequestTimes(2);
        assertFalse(config.canPullConfig(2));
        config.setNextPullTime(now + 30000);
        assertFalse(config.canPullConfig(2));
        config.setNextPullTime(now - 70000);
        config.setRequestTimes(5);
        // 70 s past a 60 s interval: allowed despite 5 requests, with the count reset to 0.
        assertTrue(config.canPullConfig(2));
        assertEquals(0, config.getRequestTimes());
    }
}
