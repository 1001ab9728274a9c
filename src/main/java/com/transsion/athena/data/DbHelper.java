/*
 * Stores tracking events and per-tid counters in a local SQLite database with two tables. The
 * events table holds event JSON rows keyed by tid, and the counter table holds two integer
 * counters per tid. Writers encrypt each event with the current secret from GlobalConfig and
 * record that secret's index in pi. Readers decrypt each row by its index and join the rows into
 * newline-separated batches paged by _id. All methods share one AthenaOpenHelper. Most methods
 * react to a SQLiteException by closing or deleting the database and rethrowing it as
 * TrackException, while getCounter returns null instead.
 */
package com.transsion.athena.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.athena.core.config.GlobalConfig;
import app.crypto.AesFiles;
import app.athena.util.AthenaUtil;
import com.transsion.athena.config.data.model.AthenaConfig;
import com.transsion.athena.config.data.model.CollectionUtils;
import com.transsion.sysinfo.TrackException;

public class DbHelper {

    /**
     * Shared by every method. After handleSqlError or deleteDb closes it or deletes its file, the
     * next getWritableDatabase call reopens the database or recreates the schema through onCreate.
     */
    private final AthenaOpenHelper openHelper;

    /**
     * pi holds the index of the secret used to encrypt event, or -1 for plain text. et is 1 for
     * rows that addEvent may merge and 2 for a row marked too large to merge. created_at comes
     * from the event's ts field.
     */
    private static final String CREATE_EVENTS_TABLE =
            "CREATE TABLE " + Table.EVENTS.getName() + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "tid INTEGER NOT NULL, " +
                    "event TEXT NOT NULL, " +
                    "et INTEGER NOT NULL, " +
                    "pi INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL" +
                    ");";

    /**
     * UNIQUE allows one row per tid, so cleanupCounters must insert only tids that have no row
     * yet. c1 and c2 start at 0.
     */
    private static final String CREATE_COUNTER_TABLE =
            "CREATE TABLE " + Table.COUNTER.getName() + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "tid INTEGER NOT NULL UNIQUE," +
                    "c1 INTEGER DEFAULT 0," +
                    "c2 INTEGER DEFAULT 0" +
                    ")";

    /**
     * Matches the tid filter and the created_at bound used by queryEvents and the per-tid counting
     * queries.
     */
    private static final String CREATE_EVENTS_INDEX =
            "CREATE INDEX IF NOT EXISTS t_idx ON " +
                    Table.EVENTS.getName() +
                    " (" + "tid" + "," + "created_at" + ");";

    public DbHelper(Context context, String athenaDbName) {
        openHelper = new AthenaOpenHelper(context, athenaDbName);
    }

    public enum Table {

        EVENTS("events"),

        COUNTER("counter");

        private final String name;

        Table(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Copies the stored counters of tid into event, with c2 already raised by one, so the value
     * later written by updateCounters matches the event. For a stored row with c1=3 and c2=7, the
     * event gets c1=3 and c2=8. With no row for tid it gets c1=0 and c2=1. This method only reads.
     */
    private void fillCounters(SQLiteDatabase db, int tid, JSONObject event) throws Exception {
        String table = Table.COUNTER.getName();
        int c1 = 0;
        int c2 = 0;
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + "tid" + "=" + tid, null);
        if (cursor != null && cursor.moveToNext()) {
            c1 = cursor.getInt(cursor.getColumnIndex("c1"));
            c2 = cursor.getInt(cursor.getColumnIndex("c2"));
        }
        closeCursor(cursor);
        event.put("c1",c1);
        event.put("c2",c2+1);
    }

    /**
     * Updates only an existing counter row. When tid has no row, nothing changes and nothing is
     * logged.
     */
    private void updateCounters(SQLiteDatabase db, int tid, ContentValues values) {
        String table = Table.COUNTER.getName();
        long record = db.update(table, values, "tid=" + tid, null);
        if(record > 0) AthenaUtil.logger.i("save Track tid = " + tid + " " + values);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * A full disk only closes the helper, so the stored data stays. Any other SQLite error deletes
     * the whole database file with all events and counters, and the next access recreates an empty
     * schema.
     */
    private void handleSqlError(SQLiteException e) {
        if (e instanceof SQLiteFullException) {
            openHelper.close();
        } else {
            openHelper.deleteDatabase();
        }
    }

    /**
     * Raises c1 by one in a single UPDATE. When tid has no row, nothing changes and no error is
     * raised. The statement names c1, so table must be COUNTER.
     */
    public void incrementCounter(Table table,int tid) throws TrackException {
        String tableName = table.getName();
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(tableName);
            sql.append(" SET ");
            sql.append("c1");
            sql.append("=");
            sql.append("c1");
            sql.append("+1 WHERE ");
            sql.append("tid");
            sql.append("=");
            sql.append(tid);
            db.execSQL(sql.toString());
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            handleSqlError(e);
            throw new TrackException("logTrack", e);
        }
    }


    /**
     * Stores one event and returns how many rows of the table then hold its tid. It returns -1
     * when a stored row chosen for merging cannot be decrypted. It returns -2 when the file is
     * over the size limit. With isCounter set, counter values are copied into the written JSON,
     * and c2 is saved back only after a successful write.
     */
    public int addEvent(Table table, JSONObject event, int et, boolean isCounter)
            throws TrackException {
        final String tableName = table.getName();
        // tid is taken from the event JSON and is 0 when absent.
        int tid = event.optInt("tid");
        Cursor cursor = null;
        int result = -1;
        boolean writeEvent = true;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // events of type 1 are merged into an already stored event of the same name
            if(et == 1) {
                // Text searched for in each stored row, for example "event":"login" for an event
                // named login, so a match needs JSON written without a space after the colon.
                // getString throws when the event has no name, and that ends as TrackException.
                String content = String.format("\"event\":\"%s\"", event.getString("event"));
                cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + "tid" + "="
                        + tid + " AND " + "et" + "=" + et, null);
                int pi;
                byte[] encKey = null;
                // Only rows of this tid with et 1 are scanned, so a row marked 2 is never merged
                // again.
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    pi = cursor.getInt(cursor.getColumnIndex("pi"));
                    String ev = cursor.getString(cursor.getColumnIndex("event"));
                    String evData = ev;
                    // A pi of -1 means plain text. Otherwise encKey is fetched for that index and
                    // kept, so the merged row is re-encrypted under the same key and index.
                    if (pi != -1) {
                        encKey = GlobalConfig.getInstance().getSecret(pi);
                        evData = AesFiles.decrypt(ev, encKey, pi);
                        if (evData == null) {
                            // Skips both merge and insert. The finally block still closes the
                            // cursor, but its -2 assignment only changes the local result, not
                            // this returned value.
                            return -1;
                        }
                    }
                    if (evData.contains(content)) {
                        closeCursor(cursor);
                        // Rows under 131072 characters are merged in place and keep their _id, so
                        // their position in the queryEvents order does not move.
                        if (evData.length() < 131072) {
                            JSONObject storedEvent = new JSONObject(evData);
                            // storedEvent, not event, is serialized and written back, so the
                            // update holds whatever mergeJson leaves in storedEvent.
                            CollectionUtils.mergeJson(event, storedEvent);
                            if (isCounter) fillCounters(db, tid, storedEvent);
                            String json = pi != -1 ? AesFiles.encrypt(storedEvent.toString(), encKey, pi)
                                    : storedEvent.toString();
                            // When encryption returns null nothing is updated. writeEvent is still
                            // cleared below, so no row is inserted for this event either.
                            if (json != null) {
                                ContentValues cv = new ContentValues();
                                cv.put("event", json);
                                long record = db.update(tableName, cv, "_id=" + id, null);
                                // c2 is saved to the counter table only when the events row was
                                // really updated, which keeps the two tables in step.
                                if (record > 0 && isCounter) {
                                    cv.clear();
                                    cv.put("c2", storedEvent.optInt("c2"));
                                    updateCounters(db, tid, cv);
                                }
                            }
                            writeEvent = false;
                        } else {
                            // too large to merge: mark the old row and store the event as a new one
                            ContentValues cv = new ContentValues();
                            // Marking the row et 2 removes it from the et 1 scan. Later events of
                            // this name then merge into the row inserted below.
                            cv.put("et", 2);
                            db.update(tableName, cv, "_id=" + id, null);
                        }
                        break;
                    }
                }
                closeCursor(cursor);
            }

            // Reached when et is not 1, when no stored row matched, or after an oversized match.
            if (writeEvent) {
                if(isCounter) {
                    fillCounters(db, tid, event);
                }
                // New rows always use the current secret, and its index is stored in pi so readers
                // can pick the same key.
                Pair<Integer, byte[]> encryptInfo = GlobalConfig.getInstance().getCurrentSecret();
                int pi = encryptInfo.first;
                byte[] key = encryptInfo.second;
                // A null result writes nothing, and the count below is returned as it stands.
                String data = AesFiles.encrypt(event.toString(), key, pi);
                if (data != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("tid", tid);
                    cv.put("event", data);
                    cv.put("et", et);
                    cv.put("pi", pi);
                    // Defaults to 0 when ts is absent. queryEvents compares this value with its
                    // timestamp bound.
                    cv.put("created_at", event.optLong("ts"));
                    long record = db.insert(tableName, null, cv);
                    if (record > 0 && isCounter) {
                        cv.clear();
                        cv.put("c2", event.optInt("c2"));
                        updateCounters(db, tid, cv);
                    }
                }
            }
            // Counts every row of this tid, not only the new one, and the method returns this
            // total.
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT COUNT(*) FROM ");
            sql.append(tableName);
            sql.append(" WHERE ");
            sql.append("tid");
            sql.append("=");
            sql.append(tid);
            cursor = db.rawQuery(sql.toString(), null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            closeCursor(cursor);
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("addJSON_sql", e);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            throw new TrackException("addJSON", e);
        } finally {
            closeCursor(cursor);
            // Runs even after an exception. When the file is over the limit, a normal result
            // becomes -2, but the row already written stays.
            if (!openHelper.isWithinSizeLimit()) {
                Log.e("DbHelper", "There is not enough space left");
                result = -2;
            }
        }

        return result;
    }

    /**
     * Inserts a batch in one transaction, all rows with et 0 and none merged. It then counts the
     * stored rows of each tid that got at least one new row. The callback receives tid mapped to
     * that total, and the method returns the number of such tids, or -2 when the file is over the
     * limit.
     */
    public int addEvents(Table table, List<TrackEvent> events, Callback<SparseIntArray> callback)
            throws TrackException {
        final String tableName = table.getName();
        Cursor cursor = null;
        int result = 0;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // Distinct tids with a successful insert. The contains check keeps duplicates out.
            List<Integer> tids = new ArrayList<>();
            // The inserts commit together at endTransaction once setTransactionSuccessful has run.
            // An exception thrown in the loop skips that call and rolls the batch back.
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                for (TrackEvent te : events) {
                    JSONObject event = te.event;
                    // Fetched once per event, so each row records the pi that was current when it
                    // was encrypted.
                    Pair<Integer, byte[]> encryptInfo = GlobalConfig.getInstance().getCurrentSecret();
                    int pi = encryptInfo.first;
                    byte[] key = encryptInfo.second;
                    String data = AesFiles.encrypt(event.toString(), key, pi);
                    if (data != null) {
                        // One ContentValues is reused, so the previous event's values must be
                        // cleared first.
                        cv.clear();
                        cv.put("tid", te.tid);
                        cv.put("event", data);
                        cv.put("et", 0);
                        cv.put("pi", pi);
                        cv.put("created_at", event.optLong("ts"));
                        long record = db.insert(tableName, null, cv);
                        if (record > 0 && !tids.contains(te.tid)) {
                            tids.add(te.tid);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (tids.size() > 0) {
                SparseIntArray allUnits = new SparseIntArray();
                String tid = CollectionUtils.join(tids, ",");
                String sql = new StringBuilder()
                        .append("SELECT tid,COUNT(tid) FROM ")
                        .append(tableName)
                        .append(" WHERE ")
                        .append("tid")
                        .append(" IN (").append(tid).append(") GROUP BY ").append("tid")
                        .toString();
                cursor = db.rawQuery(sql, null);
                while (cursor != null && cursor.moveToNext()) {
                    // Each grouped row is one tid with its total. For 5 rows of tid 3 and 2 rows
                    // of tid 7 the map is {3:5, 7:2} and result is 2.
                    allUnits.put(cursor.getInt(0), cursor.getInt(1));
                    result++;
                }
                if (callback != null && allUnits.size() > 0) {
                    callback.onResult(allUnits);
                }
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("addJSON_sql", e);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            throw new TrackException("addJSON", e);
        } finally {
            closeCursor(cursor);
            if (!openHelper.isWithinSizeLimit()) {
                Log.e("DbHelper", "There is not enough space left");
                result = -2;
            }
        }
        return result;
    }

    /**
     * Returns (c1, c2) for tid, or null when tid has no row or a SQLite error occurs. It never
     * throws, but its error handling can still delete the database.
     */
    public Pair<Integer, Integer> getCounter(Table table, int tid) {
        String tableName = table.getName();
        Pair<Integer, Integer> ret = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + "tid" + "=" + tid, null);
            if (cursor != null && cursor.moveToNext()) {
                int c1 = cursor.getInt(cursor.getColumnIndex("c1"));
                int c2 = cursor.getInt(cursor.getColumnIndex("c2"));
                ret = new Pair<>(c1,c2);
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
        } finally {
            closeCursor(cursor);
        }
        return ret;
    }

    /**
     * Resets counters to zero for tids outside tidList. A tid in tidList that already has a row
     * keeps its values, and a missing one is inserted with zeros. For rows 1, 2 and 3 with tidList
     * [1, 4]: tids 2 and 3 are reset, tid 1 is untouched, tid 4 is inserted, and 2 is returned.
     */
    public int cleanupCounters(Table table, List<Integer> tidList) throws TrackException {
        String tableName = table.getName();
        Cursor cursor = null;
        int result = 0;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("c1", 0);
            cv.put("c2", 0);
            // An empty list resets every row and returns 0, however many rows changed.
            if(CollectionUtils.isEmpty(tidList)) {
                db.update(tableName, cv, null, null);
                return result;
            }

            cursor = db.rawQuery("SELECT * FROM " + tableName, null);
            List<Integer> updateTids = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                int tid = cursor.getInt(cursor.getColumnIndex("tid"));
                if(!tidList.contains(tid)) {
                    updateTids.add(tid);
                } else {
                    // The cast removes the Integer value, not an index. It also changes the
                    // caller's list, leaving only tids that have no row yet.
                    tidList.remove((Integer) tid);
                }
            }
            closeCursor(cursor);
            db.beginTransaction();
            try {
                if (updateTids.size() > 0) {
                    result = db.update(tableName, cv, "tid IN ("+ CollectionUtils.join(updateTids,",") +")", null);
                }
                if(tidList.size() > 0) {
                    for (Integer tid : tidList) {
                        // Only tid changes on each pass. c1 and c2 stay 0 from above.
                        cv.put("tid",tid);
                        db.insert(tableName, null, cv);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("cleanupCounter", e);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Deletes every row of the given tids and returns the number removed. The callback receives
     * the per-tid counts taken just before the delete, as SparseIntArray text.
     */
    public int cleanupEventsByTid(Table table, List<Integer> tidList, Callback<String> callback)
            throws TrackException {
        String tableName = table.getName();
        String tid = CollectionUtils.join(tidList,",");
        int removed = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            SparseIntArray allUnits = new SparseIntArray();
            cursor = db.rawQuery("SELECT tid FROM " + tableName + " WHERE " + "tid" + " IN (" + tid + ")", null);
            while(cursor != null && cursor.moveToNext()) {
                int tidValue = cursor.getInt(0);
                // get returns 0 for an unseen tid, so each row adds one to its tid's count.
                allUnits.put(tidValue,allUnits.get(tidValue)+1);
            }
            closeCursor(cursor);
            removed = db.delete(tableName, "tid IN (" + tid + ")", null);
            if (callback != null && allUnits.size() > 0) {
                callback.onResult(allUnits.toString());
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("cleanupEvents_bt", e);
        } finally {
            closeCursor(cursor);
        }
        return removed;
    }

    /**
     * Removes up to numberOfUnits rows with the lowest _id values, sparing the excluded tid when
     * one is set. The callback receives per-tid counts of the rows read.
     */
    public int cleanupOldestEvents(Table table, int numberOfUnits, Callback<String> callback)
            throws TrackException {
        String tableName = table.getName();
        int removed = 0;
        long maxId = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            int excludeTid = TrackException.getExcludedTid();
            SparseIntArray allUnits = new SparseIntArray();
            cursor = db.rawQuery("SELECT _id,tid FROM " + tableName + " ORDER BY _id LIMIT "
                    + numberOfUnits, null);

            while (cursor != null && cursor.moveToNext()) {
                int tid = cursor.getInt(1);
                allUnits.put(tid,allUnits.get(tid)+1);
                // Rows arrive in ascending _id order, so the last row read holds the largest _id.
                // For ids 5, 6 and 9, every row with _id<=9 is deleted. With no rows, maxId stays
                // 0 and nothing matches, because AUTOINCREMENT ids start at 1.
                maxId = cursor.getLong(0);
            }
            closeCursor(cursor);
            // A negative value means no tid is spared.
            if (excludeTid < 0) {
                removed = db.delete(tableName, "_id<=" + maxId, null);
            } else {
                removed = db.delete(tableName, "_id<=" + maxId + " AND "
                        + "tid" + "!=" + excludeTid, null);
            }
            if(callback != null && allUnits.size() > 0) {
                callback.onResult(allUnits.toString());
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("cleanupEvents_bn", e);
        } finally {
            closeCursor(cursor);
        }
        return removed;
    }

    /**
     * Deletes the rows of tid up to and including maxId, such as the lastId returned with a
     * queryEvents batch, so rows added later remain.
     */
    public int cleanupEventsUpToId(Table table, int tid, long maxId) throws TrackException {
        String tableName = table.getName();
        int removed = 0;
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            removed = db.delete(tableName, "tid=" + tid + " AND _id<=" + maxId, null);
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            handleSqlError(e);
            throw new TrackException("cleanupEvents_bc", e);
        }
        return removed;
    }

    /**
     * Closes and deletes the database file, and logs any exception instead of throwing.
     */
    public void deleteDb() {
        Log.d("DbHelper", "deleteDB");
        try {
            openHelper.deleteDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads up to limit rows of tid, in _id order, with _id after lastId and created_at no later
     * than timestamp. It returns their plain JSON joined by newlines, the last included _id, the
     * count and a more-data flag. It returns null when no secrets are configured or no row was
     * appended.
     */
    public EventQueryResult queryEvents(Table table, int tid,
                                        long lastId, long timestamp, int limit)
            throws TrackException{
        Cursor cursor = null;
        List<byte[]> allSecret = null;
        if (CollectionUtils.isEmpty(allSecret = GlobalConfig.getInstance().getSecrets())) {
            AthenaUtil.logger.d("queryEventList global config is invalid");
            return null;
        }
        String tableName = table.getName();
        StringBuilder sb = new StringBuilder();

        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String query = new StringBuilder()
                    .append("SELECT * FROM ")
                    .append(tableName)
                    .append(" WHERE ").append("tid")
                    .append("=").append(tid)
                    .append(" AND ").append("_id>").append(lastId)
                    .append(" AND ").append("created_at")
                    .append("<=").append(timestamp)
                    .append(" ORDER BY _id LIMIT ").append(limit)
                    .toString();
            cursor = db.rawQuery(query, null);
            // Number of rows in this page, at most limit. It is compared below with the rows
            // handled to decide isMore.
            final int totalCount = cursor.getCount();
            int appendedCount = 0;
            int skippedCount = 0;
            final int idIndex = cursor.getColumnIndex("_id");
            final int piIndex = cursor.getColumnIndex("pi");
            final int eventIndex = cursor.getColumnIndex("event");
            final int etIndex = cursor.getColumnIndex("et");
            // oversized or undecryptable events are skipped; loading stops once the batch is full
            while (cursor.moveToNext()) {
                String evData = cursor.getString(eventIndex);
                int pi = cursor.getInt(piIndex);
                int et = cursor.getInt(etIndex);
                if (pi == -1) {
                    if(et != 0) {
                        // For rows whose et is not 0, the literal substrings &add and &append are
                        // removed before the row is added.
                        evData = evData.replace("&add", "").replace("&append", "");
                    }

                    // Rows longer than 921600 characters can never fit in a batch, so they fall
                    // through to skippedCount and are passed over instead of blocking the queue.
                    if (evData.length() <= 921600) {
                        // Stops before the batch reaches 921600 characters. With 900000 already
                        // collected, a 30000-character row gives 930000 and ends the loop. That
                        // row is neither appended nor counted, and lastId stays on the previous
                        // row, so the next page starts with it.
                        if (sb.length() + evData.length() >= 921600) {
                            break;
                        }
                        sb.append(evData);
                        sb.append("\n");
                        // lastId moves only on appended rows. A skipped row is passed over for
                        // good only once a later row is appended.
                        lastId = cursor.getLong(idIndex);
                        appendedCount++;
                        continue;
                    }
                } else {
                    // allSecret is indexed by pi. A null result falls through to skippedCount,
                    // like an oversized row.
                    evData = AesFiles.decrypt(evData, allSecret.get(pi), pi);
                    if (evData != null) {
                        if(et != 0) {
                            evData = evData.replace("&add", "").replace("&append", "");
                        }

                        if (evData.length() <= 921600) {
                            if (sb.length() + evData.length() >= 921600) {
                                break;
                            }
                            sb.append(evData).append("\n");
                            lastId = cursor.getLong(idIndex);
                            appendedCount++;
                            continue;
                        }
                    }
                }
                skippedCount += 1;
            }
            if (appendedCount > 0) {
                // Drops the trailing newline, so the rows are separated rather than terminated.
                sb.deleteCharAt(sb.length() - 1);
                boolean isMore = false;
                // More data is reported when the loop stopped early or a full page was handled.
                // With limit 50: 50 rows and a break after 30 gives 50 > 30, which is true. 50
                // rows all handled is true. 20 rows all handled is false.
                if (totalCount > (appendedCount + skippedCount) || ((totalCount == limit)
                        && totalCount == (skippedCount + appendedCount))) isMore = true;
                return new EventQueryResult(tid, sb.toString(), lastId, appendedCount, isMore);
            }
        } catch (SQLiteException e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            closeCursor(cursor);
            handleSqlError(e);
            throw new TrackException("queryEventList_sql", e);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            throw new TrackException("queryEventList", e);
        } finally {
            closeCursor(cursor);
        }
        // Also reached when every fetched row was skipped, and then no lastId is returned.
        return null;
    }

    /**
     * Does nothing unless isClean is true.
     */
    public void closeDb(boolean isClean) {
        if(isClean) {
            try {
                openHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class AthenaOpenHelper extends SQLiteOpenHelper {

        private final File databaseFile;

        /**
         * Schema version 2. The file path is kept so the file can be deleted and measured
         * directly.
         */
        AthenaOpenHelper(Context context, String name) {
            super(context, name, null, 2);
            databaseFile = context.getDatabasePath(name);
        }

        /**
         * Closes the helper before the file is deleted.
         */
        public void deleteDatabase() {
            close();
            databaseFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("DbHelper", "Creating a new Athena DB");
            db.execSQL(CREATE_EVENTS_TABLE);
            db.execSQL(CREATE_EVENTS_INDEX);
            db.execSQL(CREATE_COUNTER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DbHelper", "Upgrading app, replacing Athena DB");
            // Only the step from 1 to 2 is handled, by adding the counter table. The events rows
            // are kept, and any other version pair changes nothing.
            if(oldVersion == 1 && newVersion == 2) {
                db.execSQL(CREATE_COUNTER_TABLE);
            }
        }

        /**
         * Compares the file length in bytes with the configured limit. A file that does not exist
         * yet counts as within the limit.
         */
        public boolean isWithinSizeLimit() {

            if (databaseFile.exists()) {
                return (databaseFile.length() <= AthenaConfig.getDbSizeLimit());
            }
            return true;
        }
    }
}
