/*
 * Stores tracked events and turns files on disk into upload tasks. Events and counters go to a
 * database helper opened on "athena.db"; track and event files live in two directories under the
 * app's files directory. checkUploadFile scans both directories for one tid, wraps each eligible
 * file or file pair in an UploadTask addressed to that tid's URL from the TrackPolicy, and passes
 * it to the caller's UploadCallback. The save methods stamp the shared header fields into each
 * event's JSON before writing it; the cleanup methods remove rows by tid, by age or up to an id.
 * setTrackPolicy must be called before checkUploadFile or saveTrack, since both dereference the
 * policy.
 */
package com.transsion.athena.data.upload;

import app.crypto.AesFiles;
import sdk.track.core.policy.TrackPolicy;
import app.task.FileManager;
import app.task.PriorityTask;
import app.task.UploadTask;
import app.athena.util.AthenaUtil;

import android.util.Pair;
import android.util.SparseIntArray;

import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.athena.config.data.model.CollectionUtils;
import com.transsion.athena.data.Callback;
import com.transsion.athena.data.DbHelper;
import com.transsion.athena.data.EventQueryResult;
import com.transsion.athena.data.TrackEvent;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.header.TrackHeader;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.sysinfo.TrackException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadManager {
    /**
     * One instance is reused for every event: version and time zone are read once when it is
     * built, while tid and GAID are overwritten on each addCommonFields call.
     */
    private TrackHeader trackHeader = new TrackHeader();
    private DbHelper eventDatabase;
    private String baseDir;
    private TrackPolicy trackPolicy;

    public UploadManager() {
        this.eventDatabase = new DbHelper(CoreUtil.getContext(), "athena.db");
        // Root for both the track file directory and the event file directory.
        this.baseDir = CoreUtil.getContext().getFilesDir().getPath();
    }

    /**
     * Writes the header fields into the given JSON in place; the GAID is fetched again on every
     * call rather than cached.
     */
    private void addCommonFields(int tid, JSONObject json) {
        trackHeader.setTrackId(tid);
        trackHeader.setGaid(DeviceInfo.getGAIdInThread());
        trackHeader.fillFields(json);
    }

    public void setTrackPolicy(TrackPolicy trackPolicy) {
        this.trackPolicy = trackPolicy;
    }

    public void checkUploadFile(int tid, UploadCallback uploadCallback) {
        String trackDir = baseDir + File.separator + AthenaConfig.trackFileDir;
        if (new File(trackDir).exists()) {
            for (File file : FileManager.listFiles(trackDir, tid)) {
                File uploadFile = null;
                // A name that already contains "upload" is queued as it is. Otherwise only "f_"
                // and "r_" names are renamed; for example "f_5-a" becomes "f_5-aupload" followed
                // by the current millis. Any other name is skipped.
                if (!file.getName().contains("upload")) {
                    // "f_" and "r_" files get an "upload" suffix before they are queued
                    if (file.getName().startsWith("f_") || file.getName().startsWith("r_")) {
                        File renamed = new File(file.getPath() + "upload" + System.currentTimeMillis());
                        // If the rename fails the file is not queued now; its name still lacks
                        // "upload", so a later scan tries again.
                        if (file.renameTo(renamed)) {
                            uploadFile = renamed;
                        }
                    }
                } else {
                    uploadFile = file;
                }
                if (uploadFile != null) {
                    uploadCallback.accept(new UploadTask(tid, uploadFile, this.trackPolicy.getTidUrl(tid)));
                }
            }
        }
        String eventDir = baseDir + File.separator + AthenaConfig.eventFileDir;
        if (new File(eventDir).exists()) {
            // With event files disabled, the whole directory is deleted and nothing from it is
            // queued.
            if (!AthenaConfig.isEventFileEnabled()) {
                try {
                    FileManager.deleteDir(eventDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                for (File eventFile : FileManager.listFiles(eventDir, tid)) {
                    String name = eventFile.getName();
                    if (name.startsWith(String.valueOf(tid)) && name.endsWith(".event")) {
                        try {
                            // The partner file has the same name with ".shift" in place of
                            // ".event".
                            File shiftFile = new File(eventDir + File.separator + name.replace(".event", ".shift"));
                            JSONObject eventJson = new JSONObject(AesFiles.readFile(eventFile, AthenaConfig.aesKey));
                            // A missing or unreadable shift file throws here; the catch below logs
                            // it and skips only this pair.
                            JSONObject shiftJson = new JSONObject(AesFiles.readFile(shiftFile, AthenaConfig.aesKey));
                            // the event data is merged into the shift data, which is then sent
                            CollectionUtils.mergeJson(eventJson, shiftJson);
                            addCommonFields(tid, shiftJson);
                            // Every "&add" and "&append" in the serialized text is removed,
                            // whether it is in a key or a value.
                            String payload = shiftJson.toString().replace("&add", "").replace("&append", "");
                            // Both files go with the task, the shift file first.
                            File[] files = {shiftFile, eventFile};
                            uploadCallback.accept(new UploadTask(tid, payload, files, this.trackPolicy.getTidUrl(tid)));
                        } catch (Exception e) {
                            AthenaUtil.logger.error(new StringBuilder("checkUploadFile fixed or shift event error = ").append(e.getMessage()).toString());
                        }
                    }
                }
            }
        }
    }

    public void addCounter(Track track) {
        try {
            this.eventDatabase.incrementCounter(DbHelper.Table.COUNTER, track.getTid());
        } catch (TrackException e) {
            TrackException.report(e);
        }
    }

    /**
     * Returns null on any failure, so callers must check before unboxing.
     */
    public Pair<Integer, Integer> getCounter(int tid) {
        try {
            return this.eventDatabase.getCounter(DbHelper.Table.COUNTER, tid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns -1 if the database throws.
     */
    public int removeCounters(List<Integer> list) {
        try {
            return this.eventDatabase.cleanupCounters(DbHelper.Table.COUNTER, list);
        } catch (TrackException e) {
            TrackException.report(e);
            return -1;
        }
    }

    /**
     * Mutates the track's JSON by adding header fields. Track flag 1 or 2 is stored as 1 and any
     * other flag as 0; the realtime bit comes from the policy. Returns 0 on failure.
     */
    public int saveTrack(Track track) {
        JSONObject jsonData = track.getJsonData();
        addCommonFields(track.getTid(), jsonData);
        if (AthenaUtil.isDebugEnabled()) {
            AthenaUtil.logger.info(new StringBuilder("saveTrackToDB ").append(track.toString()).toString());
        }
        int flag = (track.getTrackFlag() == 1 || track.getTrackFlag() == 2) ? 1 : 0;
        try {
            boolean isRealtime = this.trackPolicy.isRealtime(track.getTid());
            return this.eventDatabase.addEvent(DbHelper.Table.EVENTS, jsonData, flag, isRealtime);
        } catch (TrackException e) {
            TrackException.report(e);
            return 0;
        }
    }

    /**
     * Unlike saveTrack, it passes no flag or realtime bit; the callback is handed straight to the
     * database helper.
     */
    public int saveTracks(ArrayList<Track> tracks, Callback<SparseIntArray> callback) {
        ArrayList<TrackEvent> events = new ArrayList<>();
        for (Track track : tracks) {
            JSONObject jsonData = track.getJsonData();
            addCommonFields(track.getTid(), jsonData);
            events.add(new TrackEvent(track.getTid(), jsonData));
        }
        try {
            return this.eventDatabase.addEvents(DbHelper.Table.EVENTS, events, callback);
        } catch (TrackException e) {
            TrackException.report(e);
            return 0;
        }
    }

    public EventQueryResult queryEvents(int tid, long start, long end, int limit) {
        try {
            return eventDatabase.queryEvents(DbHelper.Table.EVENTS, tid, start, end, limit);
        } catch (TrackException e) {
            TrackException.report(e);
            return null;
        }
    }

    /**
     * With deleteFiles set, files are removed before the database rows. Returns the row cleanup
     * result, or -1 on failure.
     */
    public int cleanupEvents(List<Integer> tids, boolean deleteFiles, Callback<String> callback) {
        if (deleteFiles) {
            String trackDir = baseDir + File.separator + AthenaConfig.trackFileDir;
            if (new File(trackDir).exists()) {
                for (File file : FileManager.listAllFiles(trackDir)) {
                    String name = file.getName();
                    // The tid sits between index 2 and the first '-', so "r_37-x" gives 37; such
                    // files are deleted only when that tid is listed. Files with any other name
                    // are deleted whatever the tid.
                    if (name.startsWith("f_") || name.startsWith("r_")) {
                        boolean deleted;
                        if (tids.contains(Integer.parseInt(name.substring(2, name.indexOf('-'))))) {
                            deleted = FileManager.deleteFile(file);
                            AthenaUtil.logger.debug("cleanupEvents deleteFile " + name + " " + deleted);
                        }
                    } else {
                        boolean deleted = FileManager.deleteFile(file);
                        AthenaUtil.logger.debug("cleanupEvents deleteFile " + name + " " + deleted);
                    }
                }
            }
            String eventDir = baseDir + File.separator + AthenaConfig.eventFileDir;
            if (new File(eventDir).exists()) {
                for (File file : FileManager.listAllFiles(eventDir)) {
                    String name = file.getName();
                    // The tid is the text before the first '_', so "37_a.shift" gives 37. Files
                    // that are neither ".event" nor ".shift" are always deleted.
                    if (name.endsWith(".event") || name.endsWith(".shift")) {
                        if (tids.contains(Integer.parseInt(name.substring(0, name.indexOf("_"))))) {
                            boolean deleted = FileManager.deleteFile(file);
                            AthenaUtil.logger.debug("cleanupEvents deleteFile " + name + " " + deleted);
                        }
                    } else {
                        boolean deleted = FileManager.deleteFile(file);
                        AthenaUtil.logger.debug("cleanupEvents deleteFile " + name + " " + deleted);
                    }
                }
            }
        }
        try {
            return eventDatabase.cleanupEventsByTid(DbHelper.Table.EVENTS, tids, callback);
        } catch (TrackException e) {
            TrackException.report(e);
            return -1;
        }
    }

    /**
     * Returns -1 on failure.
     */
    public int cleanupOldestEvents(int count, Callback<String> callback) {
        try {
            return this.eventDatabase.cleanupOldestEvents(DbHelper.Table.EVENTS, count, callback);
        } catch (TrackException e) {
            TrackException.report(e);
            return -1;
        }
    }

    /**
     * Returns -1 on failure.
     */
    public int deleteEvents(int tid, long maxId) {
        try {
            return this.eventDatabase.cleanupEventsUpToId(DbHelper.Table.EVENTS, tid, maxId);
        } catch (TrackException e) {
            TrackException.report(e);
            return -1;
        }
    }

    public void resetDatabase() {
        this.eventDatabase.closeDb(true);
    }

    /**
     * Deletes the database first; a failure deleting either directory is only printed, and the
     * second directory is skipped if the first throws.
     */
    public void clearAll() {
        this.eventDatabase.deleteDb();
        try {
            FileManager.deleteDir(baseDir + File.separator + AthenaConfig.trackFileDir);
            FileManager.deleteDir(baseDir + File.separator + AthenaConfig.eventFileDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives each task that checkUploadFile builds, one call per file or file pair.
     */
    public interface UploadCallback {
        void accept(PriorityTask priorityTask);
    }

}
