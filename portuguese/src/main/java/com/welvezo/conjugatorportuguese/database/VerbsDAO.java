/*
 * Stores conjugations in the json table as Gson-serialized text keyed by verb id. open must be
 * called before any query or insert, and close releases the helper's connection. Both lookups are
 * limited to one row. addConjugation also marks the matching Verb in VerbsSingleton's list as
 * saved, so the list and the table stay in step.
 */
package com.welvezo.conjugatorportuguese.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.model.Conjugation;

public class VerbsDAO {

    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;

    public VerbsDAO(Context context) {
        dbHelper = new DataBaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The limit of 1 stops the query at the first matching row, so any existing row for the id
     * gives true.
     */
    public boolean conjugationExists(long verbId) {
        boolean conjugationExists = false;
        Cursor cursor = database.query(JsonTable.TABLE_NAME, JsonTable.allColumns, JsonTable.COLUMN_VERB_ID + " = ?", new String[]{String.valueOf(verbId)}, null, null, null, "1");

        if (cursor != null && cursor.moveToFirst()) conjugationExists = true;

        cursor.close();
        return conjugationExists;
    }

    /**
     * Returns null when the verb has no row. With no ORDER BY, a verb with several rows yields
     * whichever row SQLite returns first.
     */
    public Conjugation getConjugation(long verbId) {
        Cursor cursor = database.query(JsonTable.TABLE_NAME, JsonTable.allColumns, JsonTable.COLUMN_VERB_ID + " = ?", new String[]{String.valueOf(verbId)}, null, null, null, "1");

        Conjugation conjugation = null;
        if (cursor != null && cursor.moveToFirst()) {
            conjugation = new Gson().fromJson(cursor.getString(2), Conjugation.class);
        }
        if (cursor != null) {
            cursor.close();
        }

        return conjugation;
    }

    public void addConjugation(Conjugation conjugation) {
        ContentValues values = new ContentValues();
        values.put(JsonTable.COLUMN_VERB_ID, conjugation.getId());
        String json = new Gson().toJson(conjugation);
        values.put(JsonTable.COLUMN_JSON, json);

        // insert returns -1 on failure, so the saved flag is set only for a stored row.
        long insertId = database.insert(JsonTable.TABLE_NAME, null, values);

        //Mark the verb as saved in the list
        if (insertId > 0 && conjugation != null) {
            // The verb must be present in the singleton list, because findVerbById returns null
            // for an unknown id.
            VerbsHelper.findVerbById(conjugation.getId()).setSaved(true);
        }
    }

    private String clean(String string) {
        return string.replace("\'", "\'");
    }

    /**
     * Deletes every row but keeps the table, and leaves the Verbs' saved flags unchanged, so
     * callers must reset those themselves.
     */
    public void truncateConjugations() {
        database.execSQL("delete from " + JsonTable.TABLE_NAME);
    }

}
