/*
 * Keeps a local SQLite history in one table, where every field is stored as TEXT beside an
 * auto-incrementing ID, including the coordinates and the hour and minute. Callers insert a full
 * row with addData and later fill in the PhotoUrl and UploadStatus of an existing row by its ID
 * through updateUploadStatus. Rows are read back as open cursors, and ExistOrNot counts the rows
 * that share a Date value.
 */
package com.tormetia.nsmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String databaseName = "history.db";
    public static final String TABLE_NAME = "History_List";
    public static final String COL1 = "ID";
    public static final String COL2 = "Date";
    public static final String COL3 = "Time";
    public static final String COL4 = "accuracy";
    public static final String COL5 = "Lat";
    public static final String COL6 = "Lang";
    public static final String COL7 = "PhotoUri";
    public static final String COL8 = "fileName";
    public static final String COL9 = "PhotoUrl";
    public static final String COL10 = "UploadStatus";
    public static final String COL11 = "Hour";
    public static final String COL12 = "Min";
    public static final String COL13 = "DFS";

    public DatabaseHelper(Context context) {
        // Schema version 1 with the default cursor factory; raising this number runs onUpgrade,
        // which wipes the table.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The ID column is written literally rather than through COL1, so the two names must stay
        // in step; every other column is TEXT.
        String createTable = "create table " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL2 + " TEXT,"
                + COL3 + " TEXT,"
                + COL4 + " TEXT,"
                + COL5 + " TEXT,"
                + COL6 + " TEXT,"
                + COL7 + " TEXT,"
                + COL8 + " TEXT,"
                + COL9 + " TEXT,"
                + COL10 + " TEXT,"
                + COL11 + " TEXT,"
                + COL12 + " TEXT,"
                + COL13 + " TEXT)";
        sqLiteDatabase.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading from any older version discards every stored row and recreates the table
        // empty, so a schema change loses the whole history.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }


    /**
     * Arguments map in order to COL2 through COL13, and a null argument stores SQL NULL in that
     * column. Returns true when the insert produced a row.
     */
    public boolean addData( String date, String time, String accuracy, String lat, String lang
            , String Uri, String file, String url, String status, String hour, String min, String DFS) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL2, date);
        contentValues.put(COL3, time);
        contentValues.put(COL4, accuracy);
        contentValues.put(COL5, lat);
        contentValues.put(COL6, lang);
        contentValues.put(COL7, Uri);
        contentValues.put(COL8, file);
        contentValues.put(COL9, url);
        contentValues.put(COL10, status);
        contentValues.put(COL11, hour);
        contentValues.put(COL12, min);
        contentValues.put(COL13, DFS);

        long result = db.insert(TABLE_NAME, null, contentValues);

        //if data is inserted incorrectly it will return -1
        return result != -1;
    }


    /**
     * Sets PhotoUrl and UploadStatus on the row whose ID equals id; SQLite matches the lowercase
     * column name regardless of case. Returns false when no row has that ID.
     */
    public boolean updateUploadStatus(String id, String status, String urlDownload) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL9, urlDownload);
        contentValues.put(COL10, status);

        int result = db.update(TABLE_NAME, contentValues, "id = ?", new String[]{id});
        return result != 0;
    }

    public boolean ExistOrNot(String CheckDate) {

        SQLiteDatabase db = getWritableDatabase();
        // count(*) yields a single result row, so the limit does not cap the counted number.
        String query = "select count(*) from " + TABLE_NAME + " where " + COL2 + "=? limit 3";
        long result = DatabaseUtils.longForQuery(db, query, new String[]{CheckDate});
        // True only when three or more rows share the given Date; for example, two matching rows
        // give 2 and return false.
        return result > 2;
    }

    /**
     * The integer id is concatenated into the SQL, and the returned cursor holds zero or one row
     * that the caller must close.
     */
    public Cursor getRowData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result = db.rawQuery("select * from " + TABLE_NAME
                + " where " + "ID=" + id, null);
        return result;
    }

    /**
     * Returns every row of the table in an open cursor that the caller is responsible for closing.
     */
    public Cursor getData() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor data = db.rawQuery(query, null);
        return data;
    }


}
