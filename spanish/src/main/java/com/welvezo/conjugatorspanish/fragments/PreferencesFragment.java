/*
 * Shows the app's settings screen and reacts to changes made on it. onCreate loads the preference
 * XML, fills in a default speech speed, hides the appearance category on newer Android versions
 * and wires the voice download entry to the system TTS installer. While the fragment is resumed it
 * listens for preference changes. Turning off local saving wipes stored conjugations and clears
 * the saved flags in the shared verb list. On tablets, a night mode change is applied and the list
 * activity is reloaded.
 */
package com.welvezo.conjugatorspanish.fragments;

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

import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.activities.VerbListActivity;
import com.welvezo.conjugatorspanish.database.VerbsDAO;
import com.welvezo.conjugatorspanish.extras.LogHelper;
import com.welvezo.conjugatorspanish.model.Verb;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;

import java.util.ArrayList;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference speechSpeed = (ListPreference)findPreference(getString(R.string.settings_speech_speed_key));
        // A ListPreference with no stored value returns null, so the first entry is chosen and
        // persisted as the default.
        if(speechSpeed.getValue() == null)
            speechSpeed.setValueIndex(0);

        // Make night mode not available for API >= 29
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_preference_screen));
            PreferenceCategory appearanceCategory = (PreferenceCategory)findPreference(getString(R.string.settings_preference_category_appearance));
            preferenceScreen.removePreference(appearanceCategory);
        }

        Preference preference = findPreference(getString(R.string.settings_download_voices_key));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The installer is asked for voice data for the app's language code only.
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                ArrayList<String> langs = new ArrayList<>();
                langs.add(getString(R.string.code_lang));
                installIntent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, langs);
                startActivity(installIntent);
                // Returning false reports the click as not handled by this listener.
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
        // Registration is paired with onPause, so changes are only handled while this screen is in
        // the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.d("onSharedPreferenceChanged " + key);
        if(key.equals(getString(R.string.settings_save_locally_key))){
            // A missing value counts as true, so clearing happens only when local saving is
            // explicitly off.
            Boolean saveValue = sharedPreferences.getBoolean(key, true);
            if(!saveValue) {
                VerbsDAO datasource = new VerbsDAO(getActivity());
                datasource.open();
                // Deletes every row of the json table; the DAO is opened and closed around this
                // single call.
                datasource.truncateConjugations();
                datasource.close();

                // Memory must match the now empty table, so each verb's saved flag is reset and
                // the list redrawn; this needs the adapter that LoadAdapter stored in
                // VerbsSingleton.
                for (Verb verb : VerbsSingleton.getInstance().getVerbsList()) {
                    verb.setSaved(false);
                }
                VerbsSingleton.getInstance().getAdapter().notifyDataSetChanged();
            }
        }else if(key.equals(getString(R.string.settings_speech_speed_key))){
            //reload not needed
        }else if(key.equals(getString(R.string.settings_night_mode_key)) && MyApplication.twoPane){
            //only for tablet
            String nightModeString = sharedPreferences.getString(key, "0");
            // The list value is a numeric string, so "1" becomes 1; a non-numeric value would
            // throw NumberFormatException.
            int nightMode = Integer.parseInt(nightModeString);
            MyApplication.getInstance().setNightMode(nightMode);
            if(getActivity() instanceof VerbListActivity)
                ((VerbListActivity)getActivity()).reload();
        }
    }
}
