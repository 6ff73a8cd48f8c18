/*
 * Names the json table and its columns and creates it if absent, with an autoincrement _id, the
 * verb id and the serialized conjugation.
 */
package com.welvezo.conjugatorportuguese.database;

import android.database.sqlite.SQLiteDatabase;

public class JsonTable {
    public static final String TABLE_NAME = "json";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VERB_ID = "verb_id";
    public static final String COLUMN_JSON = "json";

    /**
     * Order matters: VerbsDAO.getConjugation reads index 2 of this projection as the JSON text.
     */
    public static final String[] allColumns = { COLUMN_ID, COLUMN_VERB_ID, COLUMN_JSON };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + JsonTable.TABLE_NAME + "( " +
                JsonTable.COLUMN_ID + " integer primary key autoincrement, " +
                JsonTable.COLUMN_VERB_ID + " integer,\n" + JsonTable.COLUMN_JSON + " integer)");
    }
}
