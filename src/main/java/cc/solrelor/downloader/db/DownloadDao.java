/*
 * Keeps one SQLite row per download URL with file name, folder, byte counts and status, and offers
 * small reads and writes keyed by that URL. DownloadTask calls saveItem when it starts and then
 * writes the total size and status as it runs, while its pause and delete change or remove the
 * row. Each write opens the writable database on demand, and every query closes its cursor in a
 * finally block, including on an early return.
 */
package cc.solrelor.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.solrelor.downloader.utils.DownloadItemDBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Download tasks in SQLite, one row per URL. Status 1 downloading, 3 paused (also after an
 * error or a reset), 5 finished.
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "downloader.db";
    private static final String TABLE = "download_items";

    public DownloadDao(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so a second insert for the same URL fails; saveItem avoids this
        // by updating first. Sizes and status default to 0 until set.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, name TEXT, saved_path TEXT,"
                + " current_size INTEGER DEFAULT 0, total_size INTEGER DEFAULT 0, status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Sets one numeric column on the row for url; when no row exists the update matches nothing
     * and the call changes nothing.
     */
    private void update(String url, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "url=?", new String[]{url});
    }

    /**
     * Stores the task as downloading, adding its row the first time.
     */
    public void saveItem(String url, String name, String savedPath) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("saved_path", savedPath);
        values.put("status", 1);
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed, so 0 means a new URL, and only then is the
        // url column added and the row inserted; on update the stored sizes are kept.
        if (db.update(TABLE, values, "url=?", new String[]{url}) == 0) {
            values.put("url", url);
            db.insert(TABLE, null, values);
        }
    }

    public void updateCurrentSizeByUrl(String url, long size) {
        update(url, "current_size", size);
    }

    public void updateTotalSizeByUrl(String url, long size) {
        update(url, "total_size", size);
    }

    public void updateStatusByUrl(String url, int status) {
        update(url, "status", status);
    }

    /**
     * The task starts again from the beginning: size 0, status paused, so continueTask finds it.
     */
    public void resetSizeStatusByUrl(String url) {
        update(url, "current_size", 0);
        updateStatusByUrl(url, 3);
    }

    public void deleteItemByUrl(String url) {
        getWritableDatabase().delete(TABLE, "url=?", new String[]{url});
    }

    /**
     * The stored status, or 0 when the URL has no row.
     */
    public int initStatusByUrl(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"status"}, "url=?", new String[]{url},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * {current size, total size}, both 0 when the URL has no row.
     */
    public long[] querySizesByUrl(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"current_size", "total_size"}, "url=?",
                new String[]{url}, null, null, null);
        try {
            // new long[2] is {0, 0}, which DownloadTask takes as nothing downloaded and no known
            // total.
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1)} : new long[2];
        } finally {
            cursor.close();
        }
    }

    /**
     * A task whose file is gone starts again from size 0.
     */
    public void checkDownloadItems() {
        // Only rows that claim bytes are checked; the file looked up is saved_path joined with
        // name, e.g. folder d and name f checks d/f.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"url", "name", "saved_path"},
                "current_size>0", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(2), cursor.getString(1)).exists()) {
                    updateCurrentSizeByUrl(cursor.getString(0), 0);
                }
            }
        } finally {
            cursor.close();
        }
    }

    public List<DownloadItemDBUtil> queryDownloadItems() {
        List<DownloadItemDBUtil> items = new ArrayList<DownloadItemDBUtil>();
        // No ORDER BY, so the list comes in whatever order SQLite returns; an empty table gives an
        // empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"url", "name", "saved_path", "status"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                items.add(new DownloadItemDBUtil(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
