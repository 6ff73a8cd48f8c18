/*
 * Holds one named conjugated form with its value and transliteration, readable through getters
 * only.
 */
package com.welvezo.conjugatorspanish.model;

public class Tense {
    private String name;
    private String value;
    private String transliteration;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTransliteration() {
        return transliteration;
    }
}
