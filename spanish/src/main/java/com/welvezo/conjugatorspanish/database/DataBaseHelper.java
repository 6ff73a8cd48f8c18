package com.welvezo.conjugatorspanish.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvezo.conjugatorspanish.extras.LogHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "verbs.db";
    private static final int DATABASE_VERSION = 8;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        JsonTable.onCreate(database);
    }

    // Method is called during an upgrade of the database. If the old database version is older
    // than 8, we will delete all the data and recreate the database.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LogHelper.d("DataBaseHelper onUpgrade");
        if(oldVersion < DATABASE_VERSION) {
            LogHelper.w("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS list");
            database.execSQL("DROP TABLE IF EXISTS newverbs");
            database.execSQL("DROP TABLE IF EXISTS json");
            onCreate(database);
        }
    }
}
