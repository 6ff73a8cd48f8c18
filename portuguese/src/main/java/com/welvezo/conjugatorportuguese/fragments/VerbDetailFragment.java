/*
 * Shows the conjugation of one verb, chosen by the id and infinitive in the fragment arguments,
 * and speaks a tapped form aloud. onCreate first looks the conjugation up in the local database
 * through VerbsDAO. If it is not stored, a Volley GET fetches it as JSON, and onResponse parses it
 * with Gson, may store it locally and fills the list. populateViews runs from onCreateView or
 * onResponse, whichever finds both a conjugation and a root view. Tapping a tense goes through
 * onItemClicked to showDialog, which opens a dialog with volume and stop buttons while the shared
 * TextToSpeech engine reads the form.
 */
package com.welvezo.conjugatorportuguese.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.adapters.VerbDetailAdapter;
import com.welvezo.conjugatorportuguese.database.VerbsDAO;
import com.welvezo.conjugatorportuguese.extras.LogHelper;
import com.welvezo.conjugatorportuguese.extras.Utils;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.model.Conjugation;
import com.welvezo.conjugatorportuguese.model.Tense;
import com.welvezo.conjugatorportuguese.singleton.VerbsSingleton;
import com.welvezo.conjugatorportuguese.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;

public class VerbDetailFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, VerbDetailAdapter.ClickListener {


    /**
     * Argument keys read in onCreate; the id is read only when the infinitive key is present.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_ITEM_INF = "item_inf";

    /**
     * Verb id used for the database lookup, the download query and the analytics error event.
     */
    private long id;
    /**
     * Null until loaded from the database or parsed from the network response; populateViews
     * builds its adapter from it.
     */
    Conjugation conjugation;

    /**
     * Audio dialog built once in initDialog and reused for every tap; it stays null if building it
     * ran out of memory, and then showDialog does nothing.
     */
    private Dialog mDialog;
    /**
     * Kept so that onResponse, if it arrives after the view exists, can fill the list.
     */
    View mRootView;

    private VerbsDAO mDatasource;
    private String mInfinitive;

    private AudioManager mAudioManager;

    private FirebaseAnalytics mFirebaseAnalytics;

    public VerbDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatasource = new VerbsDAO(getActivity());
        mAudioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Without the infinitive key neither value is read, so the default below takes over.
        if (getArguments().containsKey(ARG_ITEM_INF)) {
            mInfinitive = getArguments().getString(VerbDetailFragment.ARG_ITEM_INF);
            id = getArguments().getLong(VerbDetailFragment.ARG_ITEM_ID);
        }
        // An absent or empty infinitive falls back to the default verb from resources, and the id
        // is replaced too, so both values describe the same item.
        if(mInfinitive == null || mInfinitive.equals("")) {
            mInfinitive = getString(R.string.default_item);
            id = getResources().getInteger(R.integer.default_item_id);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        setUpTextToSpeech();

        initDialog();

        // Runs last; it may start a network request or finish the hosting activity.
        initConjugation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verb_detail, container, false);

        mRootView = rootView;

        // When onCreate found the conjugation in the database the list is filled at once;
        // otherwise the loading indicator stays until onResponse.
        if(conjugation != null)
            populateViews(rootView);

        return mRootView;
    }

    private void initConjugation() {
        // Opened and closed around the single lookup; a null result means the verb is not stored
        // locally.
        mDatasource.open();
        conjugation = mDatasource.getConjugation(id);
        mDatasource.close();

        if(conjugation == null) {
            if (Utils.connectionAvailable(getActivity())) {
                // The URL comes from a resource template with the language code inserted, then id
                // and vcode are appended; id 7 gives a query of id=7&vcode=52.
                Uri.Builder builder = Uri.parse(getString(R.string.url_json, getString(R.string.code_lang))).buildUpon();
                builder.appendQueryParameter("id", id + "");
                builder.appendQueryParameter("vcode", 52 + "");
                String url = builder.build().toString();
                // Request a string response from the provided URL.
                StringRequest request = new StringRequest(Request.Method.GET, url, this, this);
                // This fragment is both success and error listener, so the result arrives in
                // onResponse or onErrorResponse.
                VolleySingleton.getInstance().getRequestQueue().add(request);
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                // The hosting activity is finished only outside two-pane mode; in two-pane mode it
                // stays open.
                if (!MyApplication.twoPane)
                    getActivity().finish();
            }
        }
    }

    private void populateViews(View rootView) {
        // A new adapter is built over the current conjugation on each call, and its tense taps
        // come back to this fragment.
        VerbDetailAdapter adapter = new VerbDetailAdapter(getContext(), conjugation);
        adapter.setClickListener(this);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_verbdetail);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        View pbLoading = rootView.findViewById(R.id.pb_loading);
        // Hides the loading indicator once the list has content.
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(Tense tense) {
        playAudio(tense);
    }

    private void playAudio(Tense tense) {
        // The spoken text is derived from the value by VerbsHelper.getAudioString, while the
        // dialog shows the raw value and the tense name.
        String s = VerbsHelper.getAudioString(tense.getValue());
        showDialog(s, tense.getValue(), tense.getName());
    }

    /**
     * OutOfMemoryError while building the dialog leaves mDialog null and skips the wiring; in the
     * animation step it falls back to the static dot1 image.
     */
    private void initDialog() throws OutOfMemoryError{
        // Dialog Animation
        try {
            mDialog = new Dialog(getActivity(), R.style.MyDialog);
            mDialog.setContentView(R.layout.dialog_audio);
            mDialog.setCanceledOnTouchOutside(true);
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }

        final ImageView animationView = mDialog.findViewById(R.id.ivAnimation);
        // A static frame is set first, so the view has a background even if loading the animation
        // fails below.
        animationView.setBackgroundResource(R.drawable.dot1);

        mDialog.findViewById(R.id.audio_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
        mDialog.findViewById(R.id.audio_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        });
        mDialog.findViewById(R.id.audio_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        });
        // Every way the dialog closes, the stop button, a touch outside, the utterance listener or
        // onDestroyView, goes through cancel and halts speech still running.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (textToSpeech != null && textToSpeech.isSpeaking())
                    textToSpeech.stop();
            }
        });
        try {
            animationView.setBackgroundResource(R.drawable.dots);
            // Get the background, which has been compiled to an AnimationDrawable object.
            AnimationDrawable frameAnimation = (AnimationDrawable) animationView.getBackground();
            // Start the animation (looped playback by default).
            frameAnimation.start();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            animationView.setBackgroundResource(R.drawable.dot1);
        }
    }

    /**
     * Text-to-speech
     */
    private static final int TTS_DATA_CHECK_CODE = 101;
    private static final int TTS_INSTALL_CODE = 102;
    /**
     * Created in setUpTextToSpeech and shut down in onDestroy; showDialog and the dialog's cancel
     * listener use it.
     */
    private TextToSpeech textToSpeech;

    /**
     * Set up TTS
     */
    private void setUpTextToSpeech() {
        /*
         * Create the TextToSpeech Engine here.  The OnInitListener argument is
		 * required as it reports the tts engine initialization state.
		 */
        LogHelper.d("setUpTextToSpeech ");
        // Engine start reports back later in onInit, which sets language and speed only when the
        // language is available.
        textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // status only tells whether the engine started; the language is then checked.
                if (status != TextToSpeech.SUCCESS) return;
                // The app's language code is turned into a Locale; any of the three available
                // results makes it the speech language and applies the saved speed.
                switch (textToSpeech.isLanguageAvailable(Utils.getLocale(getString(R.string.code_lang)))) {
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        LogHelper.d("onInit SUPPORTED");
                        Locale locale = Utils.getLocale(getString(R.string.code_lang));
                        textToSpeech.setLanguage(locale);
                        setTextToSpeechSpeed();
                        break;
                    // Voice data is missing: the system installer screen opens, and the language
                    // stays unset.
                    case TextToSpeech.LANG_MISSING_DATA:
                        LogHelper.d("onInit MISSING_DATA");
                        Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                        break;
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        LogHelper.d("onInit NOT SUPPORTED");
                        break;
                }
            }
        });
    }

    /**
     * Set TTS speed
     */
    private void setTextToSpeechSpeed() {
        if (textToSpeech != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference is a percentage string defaulting to "100"; "150" gives rate 1.5,
            // where 1.0 is normal speed.
            String stringSpeed = sharedPreferences.getString(getString(R.string.settings_speech_speed_key), "100"); // in %
            float speed = Float.parseFloat(stringSpeed);
            float finalSpeed = speed / 100;
            textToSpeech.setSpeechRate(finalSpeed);
        }
    }

    /**
     * Show a custom dialog and then speaks
     *
     * @param toSpeak     the text to speak
     * @param conjugation conjugation to show
     * @param tense       tense to show
     */
    private void showDialog(final String toSpeak, final String conjugation, final String tense) {
        // Does nothing when the engine or the dialog is missing.
        if (textToSpeech != null && mDialog !=null) {
            // The listener is replaced on each call; end or error of the utterance cancels the
            // dialog, which in turn stops the engine.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onDone(String utteranceId) {
                    mDialog.cancel();
                }

                @Override
                public void onError(String utteranceId) {
                    mDialog.cancel();
                }

                @Override
                public void onStart(String utteranceId) {
                }
            });

            //params
            HashMap<String, String> myHashAlarm = new HashMap<>();
            // The progress listener only gets callbacks for an utterance that carries an id.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "KEY_PARAM_UTTERANCE_ID");

            //speaking...
            int result = textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            if (result == TextToSpeech.ERROR) {
                Log.e("TTS", "Error in converting Text to Speech!");
            }

            //text formatting
            TextView conjugationText = mDialog.findViewById(R.id.tv_conjugation);
            // Values are parsed as HTML so their markup shows as styled text.
            conjugationText.setText(Html.fromHtml(conjugation));
            TextView tenseText = mDialog.findViewById(R.id.tv_tense);
            tenseText.setText(Html.fromHtml(tense));

            // SHOW
            mDialog.show();
        }
    }

    @Override
    public void onResponse(String response) {

        // The response is ignored once the fragment is detached, because the code below needs its
        // context and activity.
        if (isAdded()) {
            try {
                Gson gson = new GsonBuilder().create();
                conjugation = gson.fromJson(response, Conjugation.class);
            } catch (JsonSyntaxException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_SHORT).show();
                if (!MyApplication.twoPane)
                    getActivity().finish();
                logFirebaseError();
                return;
            }

            // Store locally the verb
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Saving defaults to on when the setting was never changed.
            boolean saveLocally = sharedPreferences.getBoolean(getContext().getString(R.string.settings_save_locally_key), true);

            if (saveLocally) {
                mDatasource.open();
                mDatasource.addConjugation(conjugation);
                mDatasource.close();
                // In two-pane mode the shared list adapter is redrawn so the list reflects the
                // newly stored verb.
                if (MyApplication.twoPane)
                    VerbsSingleton.getInstance().getAdapter().notifyDataSetChanged();
            }

            // If the view is not created yet, onCreateView fills it later since conjugation is now
            // set.
            if (mRootView != null) {
                populateViews(mRootView);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The activity may be null if the fragment was detached before the error arrived.
        Activity activity = getActivity();
        if (activity != null) Toast.makeText(activity, R.string.error_loading, Toast.LENGTH_SHORT).show();
        if(!MyApplication.twoPane && activity != null)
            activity.finish();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the speed so a change made in settings takes effect on return.
        setTextToSpeechSpeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop then shutdown releases the engine; the fragment cannot speak after this.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is closed together with the view, which also stops any speech.
        mDialog.cancel();
    }

    /**
     * Sends a verb_error analytics event carrying the id and infinitive.
     */
    private void logFirebaseError() {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("infinitive", mInfinitive);
        mFirebaseAnalytics.logEvent("verb_error", bundle);
    }
}
