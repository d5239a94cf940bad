/*
 * Creates and opens the SQLite image database with two tables named in dbImageContract. One is a
 * parent table keyed by an integer id. The other holds image rows that get autoincremented ids and
 * point to a parent through a foreign key. SQLiteOpenHelper calls onCreate the first time the
 * database is opened and onUpgrade when DATABASE_VERSION is above the stored version.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class dbImageHelper extends SQLiteOpenHelper {
    //if the database schema changes we must increment the version and overwrite onUpgrade()
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "giddyImages";

    public dbImageHelper(Context context){
        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db)
    {
        // An INTEGER PRIMARY KEY is an alias for the rowid, so a parent row inserted without an id
        // is given one. Image bytes are stored as a BLOB.
        String createParentImageTableSQL = "CREATE TABLE " + dbImageContract.GiddyImages.TABLE_NAME_GIDDY_PARENT + " (" +
                dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PARENT_ID + " INTEGER PRIMARY KEY , " +
                dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PARENT_IMAGE +" BLOB" + ")";
        db.execSQL(createParentImageTableSQL);

        // AUTOINCREMENT keeps ids from being reused after rows are deleted. SQLite checks the
        // foreign key only while its foreign_keys setting is on for the connection.
        String createImageTableSQL = "CREATE TABLE " + dbImageContract.GiddyImages.TABLE_NAME_GIDDY + "(" +
                dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_ID + "  INTEGER PRIMARY KEY AUTOINCREMENT, " +
                dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PID + " INTEGER, " +
                dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_IMAGE +" BLOB," +
                "FOREIGN KEY (" + dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PID + ") REFERENCES "+
                 dbImageContract.GiddyImages.TABLE_NAME_GIDDY_PARENT + " (" + dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PARENT_ID + ")" +
                 ");";
        db.execSQL(createImageTableSQL);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs the CREATE statements from onCreate against the existing database.
        onCreate(db);
    }



}
