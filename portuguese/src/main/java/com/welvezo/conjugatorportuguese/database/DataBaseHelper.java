/*
 * Opens the local verbs.db SQLite database at schema version 8, and onCreate builds only the JSON
 * conjugation table. Any upgrade from an older version drops the list, newverbs and json tables
 * and recreates the json table, so all cached conjugations are lost.
 */
package com.welvezo.conjugatorportuguese.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvezo.conjugatorportuguese.extras.LogHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "verbs.db";
    private static final int DATABASE_VERSION = 8;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        JsonTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.d("DataBaseHelper onUpgrade");

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so a move from 7
        // to 8 takes this branch and wipes every table.
        if (oldVersion < DATABASE_VERSION) {
            LogHelper.w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + VerbsListTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS newverbs");
            db.execSQL("DROP TABLE IF EXISTS " + JsonTable.TABLE_NAME);
            onCreate(db);
        }
    }

}
