/*
 * Holds one verb's full conjugation: id, verb, a Tense list outside any Mode, Modes with their own
 * Tense lists, and synonym and translation strings, exposed through getters only.
 */
package com.welvezo.conjugatorspanish.model;

import java.util.ArrayList;

public class Conjugation {
    private long id;
    private String verb;
    private ArrayList<Tense> nffs;
    private ArrayList<Mode> modes;
    private ArrayList<String> synonyms;
    private ArrayList<String> translations;

    public long getId() {
        return id;
    }

    public String getVerb() {
        return verb;
    }

    public ArrayList<Tense> getNffs() {
        return nffs;
    }

    public ArrayList<Mode> getModes() {
        return modes;
    }

    public ArrayList<String> getSynonyms() {
        return synonyms;
    }

    public ArrayList<String> getTranslations() {
        return translations;
    }
}
