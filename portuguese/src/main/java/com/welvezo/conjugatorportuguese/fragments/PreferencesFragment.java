/*
 * Shows the settings screen from R.xml.preferences and reacts to preference changes while it is
 * resumed. onCreate gives the speech speed a default value and removes the appearance category on
 * Android versions after P. It also makes the voice-download entry open the text-to-speech
 * installer. The change listener is registered in onResume and removed in onPause, so changes made
 * while the fragment is paused are not handled here. Turning off local saving empties the stored
 * conjugations and clears every verb's saved flag. A night-mode change is applied only in the
 * two-pane layout.
 */
package com.welvezo.conjugatorportuguese.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.activities.VerbListActivity;
import com.welvezo.conjugatorportuguese.database.VerbsDAO;
import com.welvezo.conjugatorportuguese.extras.LogHelper;
import com.welvezo.conjugatorportuguese.model.Verb;
import com.welvezo.conjugatorportuguese.singleton.VerbsSingleton;

import java.util.ArrayList;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        //Default to the first speech speed when none is set
        ListPreference preference = (ListPreference) findPreference(getString(R.string.settings_speech_speed_key));
        // getValue is null when nothing is stored and no default is set, and setValueIndex(0) then
        // stores the first entry.
        if (preference.getValue() == null) {
            preference.setValueIndex(0);
        }


        // Greater than P means API 29 and up, and on those versions the appearance category is
        // removed from the screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_preference_screen));
            PreferenceCategory category =(PreferenceCategory) findPreference(getString(R.string.settings_preference_category_appearance));
            // The category must be a direct child of this screen for the removal to take effect.
            preferenceScreen.removePreference(category);
        }


        //Open the TTS voice data installer
        Preference pref_download_voices = findPreference(getString(R.string.settings_download_voices_key));
        pref_download_voices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent installIntent = new Intent();
                // This action asks the TTS engine to install its voice data, and the extra limits
                // the check to the app's language code.
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                ArrayList<String> checkVoiceData = new ArrayList<>();
                checkVoiceData.add(getString(R.string.code_lang));
                installIntent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, checkVoiceData);

                startActivity(installIntent);

                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.bgr_app));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is active only while the fragment
        // is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        LogHelper.d("onSharedPreferenceChanged " + key);

        if (key.equals(getString(R.string.settings_save_locally_key))) {
            // The default is true, so a missing value counts as saving enabled and nothing is
            // deleted.
            boolean saveConjugations = sharedPreferences.getBoolean(key, true);
            if (!saveConjugations) {
                // This opens, truncates and closes the database synchronously on the main thread.
                VerbsDAO dbHandler = new VerbsDAO(getActivity());
                dbHandler.open();
                dbHandler.truncateConjugations();
                dbHandler.close();

                // Clears the saved flags to match the now-empty table. It assumes LoadAdapter has
                // already filled the singleton's list and adapter.
                for (Verb v : VerbsSingleton.getInstance().getVerbsList()) {
                    v.setSaved(false);
                }
                // Redraws the list rows so they no longer show as saved.
                VerbsSingleton.getInstance().getAdapter().notifyDataSetChanged();
            }
        } else if (key.equals(getString(R.string.settings_speech_speed_key))) {

        } else if (key.equals(getString(R.string.settings_night_mode_key))) {
            if (MyApplication.twoPane) {
                // The value is stored as a string, so it is parsed here, with "0" when absent. A
                // non-numeric value throws NumberFormatException.
                int nightMode = Integer.parseInt(sharedPreferences.getString(key, "0"));
                MyApplication.getInstance().setNightMode(nightMode);
                // The reload happens only when the host activity is VerbListActivity, and with any
                // other host the new mode is set but nothing is reloaded.
                if (getActivity() instanceof VerbListActivity) {
                    ((VerbListActivity) getActivity()).reload();
                }
            }
        }
    }
}
