/*
 * Runs the splash screen, which cross-fades random words from a string array once a second while
 * LoadAdapter works in the background, and then opens the verb list. Two gates must both close
 * before it leaves: a 4-second delay and LoadAdapter's callback. Each one sets its flag and calls
 * moveForward, so whichever finishes second triggers navigation. Along the way it posts device and
 * locale data to a server. When launched from a notification, it reports the notification as read
 * and turns the notification's action into a verb id or URL for the verb list.
 */
package com.welvezo.conjugatorspanish.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.asynctask.LoadAdapter;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements LoadAdapter.AdapterLoaded {

    /**
     * Words shown during the splash, filled from R.array.array_verbs in onCreate; the timer task
     * picks from them.
     */
    private String[] welcomes;
    private TextView tvAnim1, tvAnim2;
    /**
     * Word currently on tvAnim1; it starts empty, so the first random pick is accepted and tvAnim2
     * fades out an empty string.
     */
    private String currentWelcome = "";
    private Animation animFadeIn, animFadeOut;
    private Timer timer;
    /**
     * Gate flags for moveForward: timerDone is set by the 4-second handler and adapterDone by
     * onAdapterLoaded, and navigation needs both.
     */
    private boolean timerDone = false;
    private boolean adapterDone = false;
    /**
     * Targets taken from a notification's action extra; 0 and the empty string are forwarded
     * unchanged when no action applies.
     */
    private int goto_verb = 0;
    private String goto_url = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window calls above come before super.onCreate and setContentView because
        // requestWindowFeature must be made before any content is added.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The stored night mode is applied only up to API 28 (Android P). A value outside 0 to 2
        // matches no case and leaves the default in place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Stored night mode preference: 0 = day, 1 = night, 2 = follow system
            int currentNightMode = MyApplication.getInstance().getNightMode();
            switch (currentNightMode) {
                case MyApplication.NIGHT_MODE_OFF:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case MyApplication.NIGHT_MODE_ON:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case MyApplication.NIGHT_MODE_AUTO:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        tvAnim1 = findViewById(R.id.tv_welcome1);
        tvAnim2 = findViewById(R.id.tv_welcome2);
        animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        welcomes = getResources().getStringArray(R.array.array_verbs);

        timer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        // Runs MyTimerTask on the Timer's own background thread, first immediately and then every
        // 1000 ms, until moveForward or onDestroy cancels it.
        timer.schedule(myTimerTask, 0, 1000);

        // Get data to send to server
        updateDeviceData();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String not_read_id = bundle.getString("notification_id");
            if (not_read_id != null) {
                // SEND ON REQUEST MARK ACTION READ
                updateNotificationRead(not_read_id);
            }
            String action = bundle.getString("action");
            String value = bundle.getString("value");
            // Only "url" and "open_verb" are recognised, and each needs a non-null value. For
            // example, action "open_verb" with value "42" gives goto_verb 42, while value "abc"
            // throws and goto_verb stays 0.
            if (action != null && value != null && action.equals("url")) {
                goto_url = value;
            } else if (action != null && value != null && action.equals("open_verb")) {
                try {
                    goto_verb = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    goto_verb = 0;
                    nfe.printStackTrace();
                }
            } // else open app
        }

        // This activity serves as both the Context and the callback, so completion arrives through
        // onAdapterLoaded.
        LoadAdapter loadAdapterTask = new LoadAdapter();
        loadAdapterTask.setAdapterLoaded(this);
        loadAdapterTask.execute(this);


        final Handler handler = new Handler();
        // Sets the minimum splash time to 4000 ms however quickly the adapter loads.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerDone = true;
                moveForward();
            }
        }, 4000);

    }

    /**
     * Chooses the next word on the timer thread and hands the view changes to runOnUiThread, since
     * views may only be touched on the UI thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            String nextWelcome;
            Random rand = new Random();

            // Draws again until the word differs from the one on screen, so no word shows twice in
            // a row.
            while(true) {
                int indexWelcome = rand.nextInt(welcomes.length);
                nextWelcome = welcomes[indexWelcome];
                if (!nextWelcome.equals(currentWelcome)) {
                    break;
                }
            }

            final String nextWelcomeFinal = nextWelcome;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cross-fade: the new word fades in on tvAnim1 while the old word is placed on
                    // tvAnim2 and fades out. currentWelcome is updated last so that tvAnim2 still
                    // gets the old value.
                    tvAnim1.setText(nextWelcomeFinal);
                    tvAnim1.startAnimation(animFadeIn);
                    tvAnim2.startAnimation(animFadeOut);
                    tvAnim2.setText(currentWelcome);

                    currentWelcome = nextWelcomeFinal;
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the word timer; a splash left early opens no verb list (see moveForward).
        timer.cancel();
    }

    /**
     * Does nothing until both flags are set. For example, if the adapter is done at 1.5 s, the 4 s
     * handler navigates; if the adapter is done at 6 s, timerDone is already true and
     * onAdapterLoaded navigates. A splash that is finishing (the user left it) never navigates.
     */
    private void moveForward() {
        if (timerDone && adapterDone && !isFinishing()) {

            if (timer != null) {
                timer.cancel();
            }

            Intent intent = new Intent(SplashActivity.this, VerbListActivity.class);
            intent.putExtra("goto_verb", goto_verb);
            intent.putExtra("goto_url", goto_url);
            // finish keeps the splash off the back stack, so Back in the verb list does not return
            // here.
            finish();

            startActivity(intent);
        }
    }

    @Override
    public void onAdapterLoaded() {
        adapterDone = true;
        moveForward();
    }

    /**
     * POSTs device, locale and time zone details to url_device_data; both the success and error
     * responses are ignored.
     */
    private void updateDeviceData() {

        // These values are read once into finals, so getParams, which Volley calls later to build
        // the form body, sends the state as of this call.
        final String android_id = Utils.getUniquePsuedoID();
        final String display_language = Locale.getDefault().getDisplayLanguage();
        final String language = Locale.getDefault().getLanguage();
        final String display_country = Locale.getDefault().getDisplayCountry();
        final String country = Locale.getDefault().getCountry();
        TimeZone timeZone = TimeZone.getDefault();
        final String tz = timeZone.getDisplayName(false, TimeZone.SHORT);
        final String tzId = timeZone.getID();


        String url = getString(R.string.url_device_data);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Nothing to do here
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing to do here
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String > params = new HashMap<>();
                params.put("android_id", android_id);
                params.put("lang_app", getString(R.string.code_lang));
                params.put("language", language);
                params.put("display_language", display_language);
                params.put("country", country);
                params.put("display_country", display_country);
                params.put("timezone", tz);
                params.put("timezone_id", tzId);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("sdk", Build.VERSION.SDK);
                params.put("version", Build.VERSION.RELEASE);
                params.put("version_code", "52");

                return params;
            }
        };

        // Added to the shared Volley queue; the request runs asynchronously and never holds up the
        // splash.
        VolleySingleton.getInstance().getRequestQueue().add(stringRequest);

    }

    /**
     * POSTs the tapped notification's id with the device id and app language to
     * url_notification_read; the response is ignored and a failed call is not retried.
     */
    private void updateNotificationRead(final String not_read_id) {
        final String android_id = Utils.getUniquePsuedoID();

        String url = getString(R.string.url_notification_read);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Nothing to do here
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing to do here
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("android_id", android_id);
                params.put("notification_id", not_read_id);
                params.put("lang_app", MyApplication.getAppContext().getString(R.string.code_lang));
                params.put("click", "1");   // One click
                return params;
            }
        };

        VolleySingleton.getInstance().getRequestQueue().add(stringRequest);
    }

}
