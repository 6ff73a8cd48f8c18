/*
 * Represents one verb list entry with an id, infinitive text and a saved flag, built empty, from
 * values or from a Parcel. The stored infinitive may hold HTML markup: getInfinitive strips it,
 * while toString returns it raw. Sorting compares the stripped, locale-lowercased infinitives
 * after Utils.cleanStringForSorting.
 */
package com.welvezo.conjugatorspanish.model;

import android.os.Parcel;
import android.text.Html;

import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.extras.Utils;

import java.util.Locale;

import lombok.NonNull;

public class Verb implements Comparable<Verb>{

    private long id;
    private String infinitive;
    private boolean saved;

    public Verb() {
    }

    public Verb(int id, @NonNull String infinitive, boolean saved) {
        this.id = id;
        this.infinitive = infinitive;
        this.saved = saved;
    }

    /**
     * Reads must match the writer's order: a long id, a string infinitive, then one byte where any
     * nonzero value means saved.
     */
    public Verb(Parcel parcel) {
        id = parcel.readLong();
        infinitive = parcel.readString();
        saved = parcel.readByte() != 0;
    }

    public String getInfinitive() {
        return Html.fromHtml(infinitive).toString();
    }

    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setInfinitive(String infinitive) {
        this.infinitive = infinitive;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public String toString() {
        return infinitive;
    }

    @Override
    public int compareTo(Verb other) {
        // The locale comes from the code_lang string resource on every comparison, so
        // MyApplication's context must be available whenever verbs are sorted.
        Locale locale = Utils.getLocale(MyApplication.getAppContext().getString(R.string.code_lang));
        return Utils.cleanStringForSorting(getInfinitive().toLowerCase(locale)).compareTo(Utils.cleanStringForSorting(other.getInfinitive().toLowerCase(locale)));
    }

}
