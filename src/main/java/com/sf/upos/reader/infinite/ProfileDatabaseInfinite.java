/*
 * Stores one row per chip read or failed read in a one-column SQLite table and counts the rows by
 * kind. Every add or count opens the database and then closes the helper, so no connection is held
 * between calls.
 */
package com.sf.upos.reader.infinite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Counts, on the device, the chip cards the Infinite reader has read and the reads that failed;
 * the CapX EZ token carries both counts.
 */
public class ProfileDatabaseInfinite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "profile_infinite.db";
    private static final String KIND_ICC = "icc";
    private static final String KIND_ERROR = "error";

    public ProfileDatabaseInfinite(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows hold only their kind, with no time or reader, so the counts cover every read ever
        // stored on the device.
        db.execSQL("CREATE TABLE card_reads (kind TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getNumICC() {
        return count(KIND_ICC);
    }

    public int getErrReads() {
        return count(KIND_ERROR);
    }

    /**
     * Package-private: only the Infinite reader code can add rows, while anyone can read the
     * counts.
     */
    void addICCRead() {
        add(KIND_ICC);
    }

    void addErrRead() {
        add(KIND_ERROR);
    }

    private void add(String kind) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        getWritableDatabase().insert("card_reads", null, values);
        // The helper is closed after each insert; the next call opens it again.
        close();
    }

    private int count(String kind) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM card_reads WHERE kind = ?", new String[]{kind});
        try {
            // COUNT(*) always returns one row, so an empty table gives 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
            close();
        }
    }
}
