/*
 * Wraps the SQLite database from DataBaseHelper to store and fetch verb conjugations as
 * Gson-serialized rows in the json table. open must run before any query or insert, since database
 * is only assigned there, and close releases the helper's connection. A successful insert also
 * marks the matching Verb in VerbsSingleton's list as saved.
 */
package com.welvezo.conjugatorspanish.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.model.Conjugation;
import com.welvezo.conjugatorspanish.model.Verb;

public class VerbsDAO {

    // Database fields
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
     * Asks for at most one row with this verb id and returns true when the cursor has a first row,
     * false for an unknown id.
     */
    public boolean conjugationExists(long verb_id){
        boolean exists = false;
        Cursor cursor = database.query(JsonTable.TABLE_NAME, JsonTable.allColumns, " verb_id = ?",
                                       new String[]{String.valueOf(verb_id)}, null, null, null, "1");
        if(cursor != null && cursor.moveToFirst()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    public Conjugation getConjugation(long verb_id){
        Conjugation conjugation = null;
        Cursor cursor = database.query(JsonTable.TABLE_NAME, JsonTable.allColumns, " verb_id = ?",
                                      new String[]{String.valueOf(verb_id)}, null, null, null,"1");
        if(cursor != null && cursor.moveToFirst()) {
            Gson gson = new Gson();
            // Index 2 is the json column in allColumns order; only the first matching row is
            // decoded, and null is returned when none matches.
            conjugation = gson.fromJson(cursor.getString(2), Conjugation.class);
        }
        if(cursor != null)
            cursor.close();
        return conjugation;
    }

    public void addConjugation(Conjugation conjugation){
        ContentValues values = new ContentValues();
        values.put(JsonTable.COLUMN_VERB_ID, conjugation.getId());
        Gson gson = new Gson();
        values.put(JsonTable.COLUMN_JSON, gson.toJson(conjugation));
        long insertId = database.insert(JsonTable.TABLE_NAME, null, values);
        // insert returns -1 on failure, so only a new row id flags the verb as saved.
        if(insertId > 0 && conjugation != null){
            Verb verb =  VerbsHelper.findVerbById(conjugation.getId());
            verb.setSaved(true);
        }
    }

    private String clean(String text){
        return text.replace("'","'");
    }

    /**
     * Deletes every stored conjugation but keeps the table; callers reset each Verb's saved flag
     * themselves.
     */
    public void truncateConjugations(){
        database.execSQL("delete from "+ JsonTable.TABLE_NAME);
    }

}
