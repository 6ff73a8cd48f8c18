/*
 * Static helpers that keep no state except the launch counter that showRateMe stores in private
 * preferences. Accents are stripped through Unicode decomposition, and that one key serves both
 * search and sort, so a verb's place in the list and the query that finds it agree. STORE_URL is
 * completed with the package name both in the share text and in the rating prompt's link. The
 * other helpers wrap platform services, each taking the Context, View or Activity it needs.
 */
package com.welvezo.conjugatorportuguese.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welvezo.conjugatorportuguese.R;

import java.text.Normalizer;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    /**
     * The rate-me prompt shows on this launch of the verb list, and only on this one.
     */
    private static final int RATE_ME_LAUNCHES = 5;
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Text without accents, so "cancao" finds "canção".
     */
    public static String cleanStringForSearching(String text) {
        // NFD splits a precomposed letter into its base plus combining marks, which \p{M} then
        // removes: "pôr" becomes p, o, U+0302, r and then "por". Letters with no decomposition
        // pass through unchanged.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Text without accents, so accented verbs sort among their plain letter.
     */
    public static String cleanStringForSorting(String text) {
        return cleanStringForSearching(text);
    }

    public static boolean connectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline;
        // a network that exists but is still connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Locale getLocale(String code) {
        // The code is taken as a language only, with no country or variant, for example "pt".
        return new Locale(code);
    }

    /**
     * A stable id of the device made from its Build fields, which need no permission.
     */
    public static String getUniquePsuedoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes hashes the joined fields into a name-based UUID, so any devices with
        // equal fields get equal ids; getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + STORE_URL + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
    }

    public static void showAboutInfo(Activity activity) {
        String version = "";
        try {
            // If the lookup fails, version stays empty, the error is logged and the dialog still
            // opens with an empty version.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.e("showAboutInfo " + e.getMessage());
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Counts the launches in the app's preferences and asks once, at RATE_ME_LAUNCHES, to rate the app.
     */
    public static void showRateMe(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.preferences), Context.MODE_PRIVATE);
        // The count goes up before the check, so a stored 4 becomes 5 and shows the prompt, while
        // 6 and above never match again.
        int launches = preferences.getInt("launches", 0) + 1;
        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // next call reads the new count.
        preferences.edit().putInt("launches", launches).apply();
        if (launches != RATE_ME_LAUNCHES)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.rate_me)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }
}
