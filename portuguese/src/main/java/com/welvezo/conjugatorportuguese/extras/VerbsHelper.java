/*
 * Static helpers over the shared verb list and the app's private preferences. getAudioString turns
 * marked-up conjugation text into plain text for speech, and findVerbById scans VerbsSingleton's
 * list for an id. Favorites are stored per verb under "favorite_<id>" as an int, 1 or 0, and read
 * back as a boolean.
 */
package com.welvezo.conjugatorportuguese.extras;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.model.Verb;
import com.welvezo.conjugatorportuguese.singleton.VerbsSingleton;

public class VerbsHelper {
    /**
     * Order matters. "-<br />" is removed before "<br />" becomes ". ", so a hyphenated break
     * joins the two parts. Example: "eu <b>falo</b><br />tu falas" loses its bold tags and then
     * becomes "eu falo. tu falas".
     */
    public static String getAudioString(String s) {
        s = s.replace("-<br />", "");
        s = s.replace("< b>", "");
        s = s.replace("<b>", "");
        s = s.replace("</b>", "");
        s = s.replace("<br />", ". ");
        s = s.replace("<br>", ". ");
        s = s.replace("/", ", ");
        s = s.replace("~", "");
        s = s.replace(" (m) ", " ");
        s = s.replace(" (f) ", " ");
        s = s.replace(" (je) ", " ");
        s = s.replace(" (we) ", " ");
        s = s.replace(" (ze) ", " ");
        s = s.replace(" (ha) ", " ");
        s = s.replace(" (att) ", " ");
        // Runs after the tagged forms above have been replaced with a space, so any parenthesised
        // text still left is removed along with its brackets.
        s = s.replaceAll("\\(.*?\\)", "");
        s = Html.fromHtml(s).toString(); //To remove html characters
        // A second pass decodes entities that only appear after the first, so "&amp;lt;" becomes
        // "&lt;" and then "<".
        s = Html.fromHtml(s).toString(); //To remove html characters

        return s;
    }

    /**
     * This is a linear scan that returns null when no verb matches, and the list must already be
     * set, as LoadAdapter does.
     */
    public static Verb findVerbById(long id) {
        for (Verb verb : VerbsSingleton.getInstance().getVerbsList()) {
            if (verb.getId() == id) return verb;
        }
        return null;
    }

    public static boolean isFavorite(long verbId) {
        Context context = MyApplication.getAppContext();
        // Without an application context, every verb reads as not a favorite.
        if (context == null) return false;

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferences), Activity.MODE_PRIVATE);
        // A missing key counts as 0, so a verb that was never set is not a favorite.
        return preferences.getInt("favorite_" + verbId, 0) == 1;
    }

    public static void setFavorite(boolean isFavorite, long verbId) {
        Context context = MyApplication.getAppContext();
        if (context == null) return;

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferences), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("favorite_" + verbId, isFavorite ? 1 : 0);
        // apply writes asynchronously, but later reads through SharedPreferences already see the
        // new value.
        editor.apply();

        if (isFavorite)
            Toast.makeText(MyApplication.getAppContext(), R.string.fav_on, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(MyApplication.getAppContext(), R.string.fav_off, Toast.LENGTH_SHORT).show();
    }
}
