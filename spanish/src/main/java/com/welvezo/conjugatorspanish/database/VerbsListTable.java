/*
 * Holds the names of a table called list, its id, verb and link columns, and allColumns as a
 * projection in that order.
 */
package com.welvezo.conjugatorspanish.database;

public class VerbsListTable {

    public static final String TABLE_NAME = "list";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VERB = "verb";
    public static final String COLUMN_LINK = "link";

    public static final String[] allColumns = new String[]{COLUMN_ID, COLUMN_VERB, COLUMN_LINK};
}
