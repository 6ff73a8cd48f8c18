/*
 * Shows the conjugation of one verb and speaks any tapped tense aloud. onCreate picks the verb id
 * from the arguments, or from default resources, then starts text-to-speech, builds the audio
 * dialog and looks the conjugation up in the local database. If no local copy exists, it sends a
 * Volley request, and onResponse parses the JSON with Gson, optionally stores it, and fills the
 * list. Binding happens in whichever comes second: onCreateView if the conjugation is already
 * loaded, otherwise onResponse once mRootView exists. A tapped tense is spoken through the shared
 * TextToSpeech instance while the dialog is shown, and the dialog closes when the utterance ends
 * or fails.
 */
package com.welvezo.conjugatorspanish.fragments;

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
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.adapters.VerbDetailAdapter;
import com.welvezo.conjugatorspanish.database.VerbsDAO;
import com.welvezo.conjugatorspanish.extras.LogHelper;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.model.Conjugation;
import com.welvezo.conjugatorspanish.model.Tense;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;
import com.welvezo.conjugatorspanish.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;

/**
 * A fragment representing a single Verb detail screen.
 */
public class VerbDetailFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, VerbDetailAdapter.ClickListener {

    /**
     * The fragment argument representing the item id that this fragment
     * represents.
     */
    public static final String ARG_ITEM_INF = "item_inf";
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Stays null until read from the database or parsed from the server response; populateViews
     * relies on it being set.
     */
    Conjugation conjugation;
    View mRootView;
    private VerbsDAO mDatasource;
    private AudioManager mAudioManager;
    private TextToSpeech textToSpeech;
    private Dialog mDialog;
    /**
     * Key used both for the database lookup and as the server's id query parameter.
     */
    private long id;
    private String mInfinitive;
    private FirebaseAnalytics mFirebaseAnalytics;
    private final static int TTS_DATA_CHECK_CODE = 101;
    private final static int TTS_INSTALL_CODE = 102;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VerbDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatasource = new VerbsDAO(getActivity());
        mAudioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        if (getArguments().containsKey(ARG_ITEM_INF)) {
            mInfinitive = getArguments().getString(ARG_ITEM_INF);
            id = getArguments().getLong(ARG_ITEM_ID);
        }
        // Falls back to the default verb when no infinitive was given or it is empty; in that case
        // the id is replaced too, so name and id stay consistent.
        if (mInfinitive == null || mInfinitive.equals("")) {
            mInfinitive = getString(R.string.default_item);
            id = getResources().getInteger(R.integer.default_item_id);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        setUpTextToSpeech();
        initDialog();
        initConjugation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_verb_detail, container, false);
        // When the conjugation is still being downloaded, the list is not bound here; onResponse
        // binds it later because mRootView is kept.
        if (conjugation != null) populateViews(mRootView);
        return mRootView;
    }

    private void initConjugation() {
        // Read a verb from the DB
        mDatasource.open();
        // A null result means the verb is not stored locally, which triggers the download branch
        // below.
        conjugation = mDatasource.getConjugation(id);
        mDatasource.close();
        if (conjugation == null) {
            // We need to download it from server
            if (Utils.connectionAvailable(getActivity())) {
                // The base URL comes from a string resource formatted with the language code; the
                // verb id and the fixed vcode value are appended as query parameters.
                Uri.Builder builder = Uri.parse(getString(R.string.url_json, getString(R.string.code_lang))).buildUpon();
                builder.appendQueryParameter("id", id + "");
                builder.appendQueryParameter("vcode", "52");
                String uriString = builder.build().toString();
                // The fragment is both the success and the error listener, so the result arrives
                // in onResponse or onErrorResponse.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, uriString, this, this);
                VolleySingleton.getInstance().getRequestQueue().add(stringRequest);
            } else {

                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                // The host activity is finished only in single-pane layout; in two-pane it stays
                // open and only the toast is shown.
                if (!MyApplication.twoPane)
                    getActivity().finish();
            }
        }
    }

    private void populateViews(View rootView) {
        VerbDetailAdapter verbDetailAdapter = new VerbDetailAdapter(getContext(), conjugation);
        verbDetailAdapter.setClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_verbdetail);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(verbDetailAdapter);
        // The loading indicator is hidden only once an adapter with data is attached.
        rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);

    }

    @Override
    public void onItemClicked(Tense tense) {
        playAudio(tense);
    }

    private void playAudio(Tense tense) {
        // The spoken text is derived from the tense value by VerbsHelper, while the dialog shows
        // the raw value as HTML.
        String audioContent = VerbsHelper.getAudioString(tense.getValue());
        String conjugationHtml = tense.getValue();
        String tenseHtml = tense.getName();
        showDialog(audioContent, conjugationHtml, tenseHtml);
    }


    /**
     * If building the dialog runs out of memory, the method returns before the buttons and cancel
     * listener are wired.
     */
    private void initDialog() throws OutOfMemoryError {

        try {
            mDialog = new Dialog(getActivity(), R.style.MyDialog);
            mDialog.setContentView(R.layout.dialog_audio);
            mDialog.setCanceledOnTouchOutside(true);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return;
        }

        ImageView animationView = mDialog.findViewById(R.id.ivAnimation);
        // A static frame is set first, so the view still has a background if the animated drawable
        // below cannot be loaded.
        animationView.setBackgroundResource(R.drawable.dot1);

        mDialog.findViewById(R.id.audio_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also triggers the cancel listener, which stops any speech in
                // progress.
                mDialog.cancel();
            }
        });

        mDialog.findViewById(R.id.audio_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons adjust the music stream, and FLAG_SHOW_UI makes the system volume
                // bar appear.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        });

        mDialog.findViewById(R.id.audio_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        });

        // Every way the dialog closes goes through here: stop button, outside touch, utterance end
        // or error, or view destruction.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
            }
        });

        try {
            // The frame animation is swapped in and started; if memory runs out, the static dot is
            // restored instead.
            animationView.setBackgroundResource(R.drawable.dots);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) animationView.getBackground();
            frameAnimation.start();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            animationView.setBackgroundResource(R.drawable.dot1);
        }
    }

    private void setUpTextToSpeech() {

        LogHelper.d("setUpTextToSpeech ");
        textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // status only tells whether the engine started; the language is then checked.
                if (status != TextToSpeech.SUCCESS) return;
                // The locale comes from the language code resource; the three "available" results
                // all lead to setting the language.
                switch (textToSpeech.isLanguageAvailable(Utils.getLocale(getString(R.string.code_lang)))) {
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        LogHelper.d("onInit SUPPORTED");
                        Locale myLocale = Utils.getLocale(getString(R.string.code_lang));
                        textToSpeech.setLanguage(myLocale);
                        // The speech rate is applied only once the language is set; onResume
                        // applies it again later.
                        setTextToSpeechSpeed();
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                        LogHelper.d("onInit MISSING_DATA");
                        // Missing voice data sends the user to the engine's install screen; speech
                        // stays unconfigured for this session.
                        Intent install = new Intent();
                        install.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(install);
                        break;
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        LogHelper.d("onInit NOT SUPPORTED");
                        break;
                }
            }
        });
    }

    private void setTextToSpeechSpeed() {
        if (textToSpeech != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String speedPref = preferences.getString(getString(R.string.settings_speech_speed_key), "100");
            // The preference is a percentage string: the default "100" gives a rate of 1.0, and
            // "150" would give 1.5.
            float speedNum = Float.parseFloat(speedPref) / 100;
            textToSpeech.setSpeechRate(speedNum);
        }
    }

    private void showDialog(String audioContent, String conjugationHtml, String tenseHtml) {

        // Nothing happens until both the engine and the dialog exist.
        if (textToSpeech == null || mDialog == null)
            return;

        // The listener is set again on every tap, so the dialog closes as soon as the latest
        // utterance finishes or fails.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                mDialog.cancel();
            }

            @Override
            public void onError(String utteranceId) {
                mDialog.cancel();
            }
        });


        // The legacy speak overload reports progress to the listener only when an utterance id is
        // supplied in this map.
        HashMap<String, String> myHashAlarm = new HashMap();
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                "KEY_PARAM_UTTERANCE_ID");
        // QUEUE_FLUSH drops any utterance still playing, so a new tap interrupts the previous one.
        if (textToSpeech.speak(audioContent,
                TextToSpeech.QUEUE_FLUSH,
                myHashAlarm) == TextToSpeech.ERROR) {
            Log.e("TTS", "Error in converting Text to Speech!");
        }

        TextView tvConjugation = mDialog.findViewById(R.id.tv_conjugation);
        tvConjugation.setText(Html.fromHtml(conjugationHtml));
        TextView tvTense = mDialog.findViewById(R.id.tv_tense);
        tvTense.setText(Html.fromHtml(tenseHtml));

        // The dialog is shown after speech has been queued, with the tense name and conjugation
        // rendered from HTML.
        mDialog.show();


    }


    @Override
    public void onResponse(String response) {
        // The response can arrive after the fragment is detached, and then getActivity and
        // getContext cannot be used.
        if (isAdded()) {
            try {
                // A malformed body throws JsonSyntaxException and is handled below; the
                // NullPointerException is caught in the same block.
                conjugation = new GsonBuilder().create().fromJson(response, Conjugation.class);
            } catch (JsonSyntaxException | NullPointerException excep) {
                excep.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_SHORT).show();
                if (!MyApplication.twoPane)
                    getActivity().finish();
                // The failing verb's id and infinitive are reported as a verb_error analytics
                // event.
                logFirebaseError();
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Local saving defaults to true when the preference has never been set.
            boolean isSavingLocally = sharedPreferences.getBoolean(getContext().getString(R.string.settings_save_locally_key), true);
            if (isSavingLocally) {
                mDatasource.open();
                mDatasource.addConjugation(conjugation);
                mDatasource.close();
                // In two-pane layout the shared list adapter is notified after the insert, so the
                // visible list redraws.
                if (MyApplication.twoPane)
                    VerbsSingleton.getInstance().getAdapter().notifyDataSetChanged();

            }
            // If the view does not exist yet, onCreateView binds it later, because the conjugation
            // is already set.
            if (mRootView != null)
                populateViews(mRootView);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The activity is read once and null-checked, because the error can arrive after detach.
        Activity activity = getActivity();
        if (activity != null) Toast.makeText(activity, R.string.error_loading, Toast.LENGTH_SHORT).show();
        if (!MyApplication.twoPane && activity != null)
            activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, so a changed speed preference takes effect without recreating
        // the fragment.
        setTextToSpeechSpeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops speech and releases the engine; textToSpeech is not rebuilt afterwards.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog together with the view, which also stops speech through the cancel
        // listener.
        mDialog.cancel();
    }

    private void logFirebaseError() {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("infinitive", mInfinitive);
        mFirebaseAnalytics.logEvent("verb_error", bundle);
    }

}
