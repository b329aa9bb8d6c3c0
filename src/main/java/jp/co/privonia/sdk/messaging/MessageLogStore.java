/*
 * Persists log records in a local SQLite table. Each row holds a creation time in milliseconds, an
 * integer type and a text payload, and is addressed by SQLite's implicit rowid. Callers append
 * records, list their ids oldest first, read one back as a (type, data) pair and delete it by id.
 * Every operation first reopens the database if needed. Writes run in a transaction that commits
 * only when the change took effect.
 */
package jp.co.privonia.sdk.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessageLogStore {

    private LogDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Both projections put rowid at index 0 and type and data at indexes 2 and 3, which readPair
     * and listIds rely on.
     */
    private static class LogColumns {
        static final String[] columnsWithRowId = {"rowid", "created_at", "type", "data"};
        static final String[] columns = {"rowid", "created_at", "type", "data"};
    }

    private class LogDatabaseHelper extends SQLiteOpenHelper {

        private LogDatabaseHelper(Context context) {
            super(context, "jp.co.privonia.sdk.messaging.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "messaging_log" + " (" +
                    "created_at INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "data TEXT NOT NULL" +
                    ")");
        }

        /**
         * Any version change drops the table, losing all stored records.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + "messaging_log");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "messaging_log" + " (" +
                    "created_at INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "data TEXT NOT NULL" +
                    ")");
        }
    }

    MessageLogStore(Context context) {
        dbHelper = new LogDatabaseHelper(context);
        openDatabase();
    }

    /**
     * Expects a cursor positioned on a row from a projection with type at index 2 and data at
     * index 3.
     */
    private Pair<Integer, String> readPair(Cursor cursor) {
        return new Pair<>(cursor.getInt(2), cursor.getString(3));
    }

    private ContentValues buildValues(int type, String data){
        ContentValues values = new ContentValues();
        long createdAt = new Date().getTime();
        values.put("created_at", createdAt);
        values.put("type", type);
        values.put("data", data);
        return values;
    }

    /**
     * Synchronized so concurrent callers don't open the helper at the same time. It also reopens a
     * database that was closed since the last call.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the (type, data) pair for a rowid, or null when no row has it.
     */
    Pair<Integer, String> findById(long id) {
        openDatabase();
        Cursor cursor = database.query("messaging_log",
                LogColumns.columnsWithRowId,
                "rowid=?", new String[]{String.valueOf(id)},
                null, null, null, null);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }

            return readPair(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Ids come back in ascending created_at order, so the oldest record is first. An empty table
     * gives an empty list.
     */
    List<Long> listIds() {
        openDatabase();
        Cursor cursor = database.query("messaging_log",
                LogColumns.columns,
                "", null, null, null, "created_at", null);
        List<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    void append(int type, String data) {
        openDatabase();
        final SQLiteDatabase db = database;
        db.beginTransaction();
        try {
            long result = db.insert("messaging_log", null, buildValues(type, data));
            // insert returns -1 on failure. The transaction then ends without success and is
            // rolled back.
            if (result != -1) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    void deleteById(Long id) {
        openDatabase();
        final SQLiteDatabase db = database;
        db.beginTransaction();
        try {
            int result = db.delete("messaging_log",
                    "rowid=?",
                    new String[] { String.valueOf(id) });
            // Commits only if exactly one row was removed. An unknown id deletes 0 rows, and the
            // transaction ends without success.
            if (result == 1) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }
}
