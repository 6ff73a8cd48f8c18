/*
 * A verb list entry with an id, an infinitive and a saved flag; it can be rebuilt from a Parcel
 * and sorts alphabetically in the app's language.
 */
package com.welvezo.conjugatorportuguese.model;

import android.os.Parcel;
import android.text.Html;

import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.extras.Utils;

import java.util.Locale;

public class Verb implements Comparable<Verb> {

    private long id;
    private String infinitive;
    private boolean saved;


    public Verb() {

    }

    public Verb(int id, String infinitive, boolean saved) {
        if (infinitive == null) {
            throw new NullPointerException();
        }
        this.id = id;
        this.infinitive = infinitive;
        this.saved = saved;
    }


    /**
     * Reads fields in the order long id, string infinitive, byte flag, so whatever wrote the
     * Parcel must use that same order; any nonzero byte means saved.
     */
    public Verb(Parcel in) {
        this.id = in.readLong();
        this.infinitive = in.readString();
        this.saved = in.readByte() != 0;
    }


    public String getInfinitive() {
        // Html.fromHtml drops markup and decodes entities, so the text shown here can differ from
        // the raw string that toString returns.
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


    /**
     * When we make a list of verbs we sort them alphabetically
     */
    @Override
    public int compareTo(Verb o) {

        // The locale comes from the code_lang string resource, so lowercasing follows the app's
        // language rather than the device default.
        Locale locale = Utils.getLocale(MyApplication.getAppContext().getString(R.string.code_lang));

        // Both sides go through the same steps (HTML-free infinitive, lowercase,
        // Utils.cleanStringForSorting) before String.compareTo decides the order.
        return Utils.cleanStringForSorting(getInfinitive().toLowerCase(locale))
                .compareTo(Utils.cleanStringForSorting(o.getInfinitive().toLowerCase(locale)));

    }


}
