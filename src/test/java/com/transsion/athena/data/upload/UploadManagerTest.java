/*
 * Drives UploadManager against an SQLite database in the Robolectric app directory, encrypted
 * files, and a local UploadServer. setUp writes a remote config whose global url points at that
 * server, names DEBUG_TID as a debug tid and lists two secrets. It also sets AthenaConfig.aesKey
 * and a GAID, then builds a fresh manager. The tests cover saving, merging, paging and deleting
 * events, per-tid counters, size and cleanup limits, and upload of track and event files through a
 * task runner, plus that runner's priority order. tearDown stops the server and resets the static
 * settings that single tests change.
 */
package com.transsion.athena.data.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseIntArray;

import app.config.store.RemoteConfigStore;
import app.crypto.AesFiles;
import app.server.UploadServer;
import app.task.PriorityTask;
import app.task.TaskRunner;
import sdk.track.core.policy.TrackPolicy;
import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.athena.data.DbHelper;
import com.transsion.athena.data.EventQueryResult;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.data.TrackEvent;
import com.transsion.athena.entry.Track;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.sysinfo.TrackException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    /**
     * One 16-byte key used for the config store, AthenaConfig.aesKey and the files written by
     * file().
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final int TID = 1001;
    static final int TID2 = 2001;
    /**
     * Listed in the config's debugtids in setUp; events of this tid are expected to carry c1 and
     * c2 counters.
     */
    static final int DEBUG_TID = 1002;

    private Context context;
    private UploadServer server;
    private UploadManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreUtil.init(context);
        RemoteConfigStore store = RemoteConfigStore.getInstance();
        // The store is a shared singleton; dirReady is cleared before the directory name and key
        // are set, as in RemoteConfigTest.
        store.dirReady = false;
        store.setDirName("athena");
        store.setKey(KEY);
        server = new UploadServer();
        store.writeConfig("{\"global_config\":{\"pd\":-1,\"th\":1,\"once\":true,\"version\":1,\"npt\":-1,"
                + "\"rt\":0,\"dd\":false,\"url\":\"" + server.getUrl() + "\","
                + "\"p\":[\"fedcba9876543210\",\"0123456789abcdef\"],\"debugtids\":[" + DEBUG_TID + "]},"
                + "\"app_config_list\":[]}");
        AthenaConfig.aesKey = KEY;
        DeviceInfo.setGAId("gaid-1");
        manager = new UploadManager();
        manager.setTrackPolicy(new TrackPolicy());
    }

    @After
    public void tearDown() {
        server.stop();
        DeviceInfo.setGAId(null);
        AthenaConfig.setDbSizeLimit(5 * 1024 * 1024L);
        AthenaConfig.setEventFileEnabled(true);
        TrackException.setExcludedTid(-1);
    }

    /**
     * Builds an event with one property k equal to its name; flag is passed straight to Track.
     */
    private static Track track(int tid, String name, int flag) {
        return new Track(tid, name, new TrackData().add("k", name), flag);
    }

    /**
     * Reads up to 100 events of a tid, one JSON object per line of result.events. A null result
     * (no rows) gives an empty list.
     */
    private List<JSONObject> events(int tid) throws Exception {
        EventQueryResult result = manager.queryEvents(tid, 0, Long.MAX_VALUE, 100);
        List<JSONObject> list = new ArrayList<>();
        if (result != null) {
            for (String line : result.events.split("\n")) {
                list.add(new JSONObject(line));
            }
        }
        return list;
    }

    /**
     * Writes text AES-encrypted with KEY into a folder under the app files dir, creating the
     * folder first.
     */
    private File file(String dir, String name, String text) {
        File folder = new File(context.getFilesDir(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        AesFiles.writeFile(file.getPath(), text, KEY);
        return file;
    }

    @Test
    public void saveQueryAndDeleteEvents() throws Exception {
        // The return value rises with each saved row of the tid: 1, then 2.
        assertEquals(1, manager.saveTrack(track(TID, "open", 0)));
        assertEquals(2, manager.saveTrack(track(TID, "close", 0)));

        EventQueryResult result = manager.queryEvents(TID, 0, Long.MAX_VALUE, 10);
        assertEquals(2, result.count);
        assertFalse(result.isMore);
        JSONObject first = new JSONObject(result.events.split("\n")[0]);
        assertEquals("open", first.getString("event"));
        assertEquals(TID, first.getInt("tid"));
        assertEquals("gaid-1", first.getString("gaid"));
        // Each event is expected to gain tz and vid fields, but no aid.
        assertTrue(first.has("tz") && first.has("vid") && !first.has("aid"));

        // Opens the database file directly to check the stored form: the event column must not
        // hold the plaintext name, and pi must be 1 on every row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("athena.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT event, pi FROM events", null);
        while (cursor.moveToNext()) {
            assertFalse(cursor.getString(0).contains("open"));
            assertEquals(1, cursor.getInt(1));
        }
        cursor.close();
        db.close();

        // Deleting up to lastId removes both rows; with none left, queryEvents gives null rather
        // than an empty result.
        assertEquals(2, manager.deleteEvents(TID, result.lastId));
        assertNull(manager.queryEvents(TID, 0, Long.MAX_VALUE, 10));
    }

    @Test
    public void flagOneTracksOfOneNameMerge() throws Exception {
        manager.saveTrack(new Track(TID, "tap", new TrackData().add("n&add", 1), 1));
        // The flag-2 "tap" is folded into the earlier flag-1 "tap", so the count stays at 1. n&add
        // values 1 and 2 sum to n = 3, and the &add suffix is dropped from the stored key.
        assertEquals(1, manager.saveTrack(new Track(TID, "tap", new TrackData().add("n&add", 2), 2)));
        // A different name gets its own row, giving two events in all.
        manager.saveTrack(new Track(TID, "other", new TrackData().add("n&add", 5), 1));

        List<JSONObject> events = events(TID);
        assertEquals(2, events.size());
        assertEquals(3, events.get(0).getInt("n"));
        assertFalse(events.get(0).toString().contains("&add"));
    }

    @Test
    public void debugTidsCarryCounters() throws Exception {
        manager.saveTrack(track(TID, "plain", 0));
        // A tid not in debugtids gets no c2 field.
        assertFalse(events(TID).get(0).has("c2"));

        // A counter row exists only once removeCounters names the tid.
        assertEquals(0, manager.removeCounters(new ArrayList<>(Collections.singletonList(DEBUG_TID))));
        manager.saveTrack(track(DEBUG_TID, "a", 0));
        manager.saveTrack(track(DEBUG_TID, "b", 0));
        manager.addCounter(track(DEBUG_TID, "c", 0));
        List<JSONObject> events = events(DEBUG_TID);
        // c2 numbers the saved events 1 and 2 with c1 at 0. addCounter adds no event but raises
        // the first count, so getCounter then reports (1, 2).
        assertEquals(1, events.get(0).getInt("c2"));
        assertEquals(2, events.get(1).getInt("c2"));
        assertEquals(0, events.get(1).getInt("c1"));
        assertEquals(new Pair<>(1, 2), manager.getCounter(DEBUG_TID));

        // Listed tids keep their counts, the others are reset.
        assertEquals(0, manager.removeCounters(new ArrayList<>(Arrays.asList(DEBUG_TID, TID))));
        assertEquals(new Pair<>(1, 2), manager.getCounter(DEBUG_TID));
        assertEquals(new Pair<>(0, 0), manager.getCounter(TID));
        // Naming only TID now resets DEBUG_TID to (0, 0), and the call returns 1 instead of 0.
        assertEquals(1, manager.removeCounters(new ArrayList<>(Collections.singletonList(TID))));
        assertEquals(new Pair<>(0, 0), manager.getCounter(DEBUG_TID));
        manager.addCounter(track(TID, "c", 0));
        // With an empty list no tid is kept, so the count addCounter just gave TID is reset to (0,
        // 0).
        assertEquals(0, manager.removeCounters(new ArrayList<Integer>()));
        assertEquals(new Pair<>(0, 0), manager.getCounter(TID));
    }

    @Test
    public void saveTracksCountsRowsPerTid() throws Exception {
        manager.saveTrack(track(TID, "before", 0));
        final SparseIntArray[] counts = new SparseIntArray[1];
        int tids = manager.saveTracks(new ArrayList<>(Arrays.asList(track(TID, "a", 1), track(TID2, "b", 0),
                track(TID, "a", 1))), result -> counts[0] = result);
        // The return counts distinct tids (2). The callback's per-tid totals include the earlier
        // row, so TID has 3: "before" and both flag-1 "a" tracks, which are kept as separate rows.
        assertEquals(2, tids);
        assertEquals(3, counts[0].get(TID));
        assertEquals(1, counts[0].get(TID2));
        assertEquals(3, events(TID).size());
    }

    @Test
    public void aFailedBatchEndsItsTransactionAndKeepsNoRows() throws Exception {
        // A database separate from the manager's, so the failed batch cannot touch other tests'
        // rows.
        DbHelper db = new DbHelper(context, "batch.db");
        try {
            db.addEvents(DbHelper.Table.EVENTS, Arrays.asList(new TrackEvent(TID, track(TID, "a", 0).getJsonData()),
                    new TrackEvent(TID2, null)), null);
            fail();
        } catch (TrackException expected) {
        }
        // The second event's null data makes the batch throw, and the first event must not be left
        // behind either, so none of the batch is kept.
        assertNull(db.queryEvents(DbHelper.Table.EVENTS, TID, 0, Long.MAX_VALUE, 10));
    }

    @Test
    public void queryPagesFromLastId() throws Exception {
        for (int i = 0; i < 3; i++) {
            manager.saveTrack(track(TID, "e" + i, 0));
        }
        // A limit of 2 over 3 rows: the first page has 2 and isMore set. Querying again from its
        // lastId gives the last row alone, as a one-line string that parses as a single object.
        EventQueryResult page = manager.queryEvents(TID, 0, Long.MAX_VALUE, 2);
        assertEquals(2, page.count);
        assertTrue(page.isMore);
        EventQueryResult rest = manager.queryEvents(TID, page.lastId, Long.MAX_VALUE, 2);
        assertEquals(1, rest.count);
        assertFalse(rest.isMore);
        assertEquals("e2", new JSONObject(rest.events).getString("event"));
    }

    @Test
    public void saveOverTheSizeLimitReturnsMinusTwo() {
        // A one-byte limit is below the size of any database file, so the save is refused with -2.
        AthenaConfig.setDbSizeLimit(1);
        assertEquals(-2, manager.saveTrack(track(TID, "big", 0)));
    }

    @Test
    public void cleanupOldestEventsKeepsTheExcludedTid() throws Exception {
        manager.saveTrack(track(TID2, "kept", 0));
        manager.saveTrack(track(TID, "old", 0));
        manager.saveTrack(track(TID, "new", 0));
        TrackException.setExcludedTid(TID2);
        final String[] counted = new String[1];
        // With TID2 excluded, trimming to 2 rows removes only TID's oldest row, "old". The
        // callback text matches the rows left: one per tid.
        assertEquals(1, manager.cleanupOldestEvents(2, result -> counted[0] = result));
        assertEquals("{1001=1, 2001=1}", counted[0]);
        assertEquals(1, events(TID2).size());
        assertEquals("new", events(TID).get(0).getString("event"));
    }

    @Test
    public void cleanupEventsRemovesTheTidsRowsAndFiles() throws Exception {
        manager.saveTrack(track(TID, "a", 0));
        manager.saveTrack(track(TID2, "b", 0));
        // Track files are named f_<tid>-<n> and event files <tid>_<name>.event under their two
        // folders. Cleaning TID with the flag set must remove its rows and both of its files but
        // leave TID2's.
        File track = file(AthenaConfig.trackFileDir, "f_" + TID + "-1", "t");
        File otherTrack = file(AthenaConfig.trackFileDir, "f_" + TID2 + "-1", "t");
        File event = file(AthenaConfig.eventFileDir, TID + "_x.event", "{}");
        File otherEvent = file(AthenaConfig.eventFileDir, TID2 + "_x.event", "{}");

        assertEquals(1, manager.cleanupEvents(Collections.singletonList(TID), true, null));
        assertFalse(track.exists() || event.exists());
        assertTrue(otherTrack.exists() && otherEvent.exists());
        assertTrue(events(TID).isEmpty());
        assertEquals(1, events(TID2).size());
    }

    @Test
    public void clearAllDropsTheDatabaseAndBothFolders() throws Exception {
        manager.saveTrack(track(TID, "a", 0));
        file(AthenaConfig.trackFileDir, "f_" + TID + "-1", "t");
        file(AthenaConfig.eventFileDir, TID + "_x.event", "{}");
        // clearAll is expected to delete both folders themselves, not just empty them, and leave
        // no events.
        manager.clearAll();
        assertFalse(new File(context.getFilesDir(), AthenaConfig.trackFileDir).exists()
                || new File(context.getFilesDir(), AthenaConfig.eventFileDir).exists());
        assertTrue(events(TID).isEmpty());
    }

    /**
     * TaskRunner that logs the start and finish of each task by its toString and counts down a
     * latch per finished task, so a test can wait for a known number of tasks. The log is a
     * synchronized list because the callbacks may run on the runner's threads.
     */
    private static class RecordingRunner extends TaskRunner {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch finished;

        RecordingRunner(int tasks) {
            finished = new CountDownLatch(tasks);
        }

        @Override public void onTaskStarted(PriorityTask task) {
            log.add("start " + task);
        }

        @Override public void onTaskFinished(PriorityTask task) {
            log.add("finish " + task);
            // The base runner's own finish handling still runs before the latch is released.
            super.onTaskFinished(task);
            finished.countDown();
        }

        void await() throws InterruptedException {
            // Fails the test if the expected tasks have not all finished within 20 s.
            assertTrue(finished.await(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void checkUploadFileSendsTrackAndEventFiles() throws Exception {
        File track = file(AthenaConfig.trackFileDir, "f_" + TID + "-1", "line1\nline2");
        File event = file(AthenaConfig.eventFileDir, TID + "_x.event", "{\"n&add\":2,\"l&append\":[\"b\"]}");
        File shift = file(AthenaConfig.eventFileDir, TID + "_x.shift",
                "{\"event\":\"e\",\"n&add\":1,\"l&append\":[\"a\"]}");
        // One track file, plus an event file and a shift file for TID, are expected to make two
        // uploads.
        RecordingRunner runner = new RecordingRunner(2);
        manager.checkUploadFile(TID, runner::submit);
        runner.await();

        List<String> bodies = server.getBodies();
        assertEquals(2, bodies.size());
        assertTrue(bodies.contains("line1\nline2"));
        // The two bodies can arrive in either order; the JSON one is the body starting with "{".
        JSONObject sent = new JSONObject(bodies.get(bodies.get(0).startsWith("{") ? 0 : 1));
        // The upload merges shift and event: n&add 1 + 2 = 3, and l&append gives ["a","b"] with
        // the shift's values first. The tid is added to the body.
        assertEquals(3, sent.getInt("n"));
        assertEquals("[\"a\",\"b\"]", sent.getJSONArray("l").toString());
        assertEquals(TID, sent.getInt("tid"));
        assertEquals(0, new File(context.getFilesDir(), AthenaConfig.trackFileDir).list().length);
        // After successful uploads all three files are gone.
        assertFalse(event.exists() || shift.exists() || track.exists());
    }

    @Test
    public void failedUploadsKeepTheirFilesForTheNextPass() throws Exception {
        file(AthenaConfig.trackFileDir, "f_" + TID + "-1", "line1");
        File event = file(AthenaConfig.eventFileDir, TID + "_x.event", "{}");
        file(AthenaConfig.eventFileDir, TID + "_x.shift", "{}");
        // With the server stopped every upload fails.
        server.stop();
        RecordingRunner runner = new RecordingRunner(4);
        manager.checkUploadFile(TID, runner::submit);
        String[] names = new File(context.getFilesDir(), AthenaConfig.trackFileDir).list();
        // By the time checkUploadFile returns, the track file is expected to have been renamed
        // with "upload" after its name.
        assertTrue(names[0].startsWith("f_" + TID + "-1upload"));

        manager.checkUploadFile(TID, runner::submit);
        runner.await();
        // After a second pass and four finished tasks, the file names are unchanged and the event
        // file still exists, so failed files are kept for a later pass rather than deleted or
        // renamed again.
        assertArrayEquals(names, new File(context.getFilesDir(), AthenaConfig.trackFileDir).list());
        assertTrue(event.exists());
    }

    @Test
    public void eventFilesTurnedOffRemovesTheEventDir() {
        file(AthenaConfig.eventFileDir, TID + "_x.event", "{}");
        file(AthenaConfig.eventFileDir, TID + "_x.shift", "{}");
        AthenaConfig.setEventFileEnabled(false);
        List<PriorityTask> queued = new ArrayList<>();
        // With event files turned off, checkUploadFile queues nothing and removes the event
        // folder.
        manager.checkUploadFile(TID, queued::add);
        assertTrue(queued.isEmpty());
        assertFalse(new File(context.getFilesDir(), AthenaConfig.eventFileDir).exists());
    }

    /**
     * Task that blocks on the shared gate for up to 20 s; its toString is its priority, so the
     * runner's log reads "start 5" and so on.
     */
    private static class Step extends PriorityTask<Void> {
        private final CountDownLatch gate;

        Step(int priority, CountDownLatch gate) {
            this.priority = priority;
            this.gate = gate;
        }

        @Override public Void execute() {
            try {
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return null;
        }

        @Override public String toString() {
            return String.valueOf(priority);
        }
    }

    @Test
    public void runnerRunsQueuedTasksHighestPriorityFirst() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        RecordingRunner runner = new RecordingRunner(4);
        runner.submit(new Step(5, gate));
        runner.submit(new Step(1, gate));
        runner.submit(new Step(3, gate));
        runner.submit(new Step(2, gate));
        // All four tasks are queued before the gate opens.
        gate.countDown();
        runner.await();
        // Start and finish alternate, so tasks run one at a time, in priority order 5, 3, 2, 1.
        // Because 5 was both submitted first and highest, this order does not show whether the
        // first task was picked by priority or by arrival.
        assertEquals(Arrays.asList("start 5", "finish 5", "start 3", "finish 3", "start 2", "finish 2",
                "start 1", "finish 1"), runner.log);
    }
}
