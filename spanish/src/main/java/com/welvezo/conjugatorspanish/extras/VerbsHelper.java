/*
 * Static helpers over the shared verb list and the app's private preferences. getAudioString turns
 * conjugation markup into plain text for speech, and findVerbById does a linear search of
 * VerbsSingleton's list. The favorite methods store a per-verb flag under the key favorite_ plus
 * the id.
 */
package com.welvezo.conjugatorspanish.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.model.Verb;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;

public class VerbsHelper {

    public static String getAudioString(String text){
        text = text.replace("-<br />","");
        text = text.replace("< b>", "");
        text = text.replace("<b>", "");
        text = text.replace("</b>", "");
        // Line breaks become sentence stops and slashes become commas, so "hablo<br
        // />hablas/habláis" ends as "hablo. hablas, habláis".
        text = text.replace("<br />",". ");
        text = text.replace("<br>",". ");
        text = text.replace("/",", ");
        text = text.replace("~","");
        text = text.replace(" (m) "," ");
        text = text.replace(" (f) "," ");
        text = text.replace(" (je) "," ");
        text = text.replace(" (we) "," ");
        text = text.replace(" (ze) "," ");
        text = text.replace(" (ha) "," ");
        text = text.replace(" (att) "," ");
        // Drops any parenthesized text the listed cases left, shortest match first, so "tú (inf)
        // hablas" becomes "tú  hablas".
        text = text.replaceAll("\\(.*?\\)", "");
        // Decoding twice undoes doubly escaped entities, for example &amp;aacute; to &aacute; to
        // á.
        return Html.fromHtml(Html.fromHtml(text).toString()).toString();
    }

    public static Verb findVerbById(long id){
        for(Verb verb : VerbsSingleton.getInstance().getVerbsList())
            if(verb.getId() == id)
                return verb;
        // Returns null when no verb in the list has this id.
        return null;
    }

    public static boolean isFavorite(long id){
        Context context = MyApplication.getAppContext();
        if(context == null)
            return false;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        // Stored as an int, with 1 meaning favorite; a missing key reads as 0, so the result is
        // false.
        return sharedPref.getInt("favorite_" + id, 0) == 1;
    }

    public static void setFavorite(boolean value, long id){
        Context context = MyApplication.getAppContext();
        if(context == null)
            return;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        sharedPref.edit()
                .putInt("favorite_" + id, value ? 1 : 0)
                .apply();
        if(value)
            Toast.makeText(MyApplication.getAppContext(), R.string.fav_on, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(MyApplication.getAppContext(), R.string.fav_off, Toast.LENGTH_SHORT).show();
    }

}
