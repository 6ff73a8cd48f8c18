/*
 * Names one grouping of Tense entries, exposed through getters only.
 */
package com.welvezo.conjugatorspanish.model;

import java.util.ArrayList;

public class Mode {
    private String name;
    private ArrayList<Tense> tenses;

    public String getName() {
        return name;
    }

    public ArrayList<Tense> getTenses() {
        return tenses;
    }
}
