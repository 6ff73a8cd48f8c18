/*
 * Runs the launch screen. It cross-fades random words from a string array once per second, reports
 * device and locale data to a server, and reports a notification click if the launch carried a
 * notification id. It also reads notification extras that ask to open a URL or a verb. Two events
 * must both happen before it moves on: a 4-second delay ends, and LoadAdapter calls back.
 * Whichever comes last makes moveForward start VerbListActivity with the requested target and
 * close this screen.
 */
package com.welvezo.conjugatorportuguese.activities;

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
import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.asynctask.LoadAdapter;
import com.welvezo.conjugatorportuguese.extras.Utils;
import com.welvezo.conjugatorportuguese.singleton.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements LoadAdapter.AdapterLoaded {

    private Timer timer;

    private String currentWelcome = "";
    private String[] welcomes;

    private Animation animFadeIn, animFadeOut;

    private TextView tvAnim1, tvAnim2;

    /**
     * Completion gates for moveForward. Each is set by its own callback, and navigation happens
     * only after both are true.
     */
    private boolean timerDone = false;
    private boolean adapterDone = false;

    /**
     * Launch target taken from notification extras and passed on to VerbListActivity. Zero means
     * no verb was requested.
     */
    private int goto_verb = 0;
    private String goto_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Set the night theme only in Android versions up to Pie
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            int nightTheme = MyApplication.getInstance().getNightMode();
            // A stored mode of 0, 1 or 2 maps to never, always, or follow-system night mode. Any
            // other value leaves the default mode unchanged.
            switch (nightTheme) {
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
        // First tick fires at once, then every 1000 ms on the Timer's own background thread, until
        // moveForward or onDestroy cancels it.
        timer.schedule(myTimerTask, 0, 1000);

        updateDeviceData();

        // Extras are present when the app is opened from a notification. "url" stores the value as
        // the target URL, and "open_verb" parses it as a verb number. For example, value "17"
        // gives goto_verb 17, and a non-numeric value falls back to 0.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            final String notificationId = b.getString("notification_id");
            if (notificationId != null) {
                updateNotificationRead(notificationId);
            }
            String action = b.getString("action");
            String value = b.getString("value");
            if (action != null && value != null && action.equals("url")) {
                goto_url = value;
            } else if (action != null && value != null && action.equals("open_verb")) {
                try {
                    goto_verb = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    goto_verb = 0;
                    e.printStackTrace();
                }
            }
        }

        // This activity is both the context handed to the task and the listener whose
        // onAdapterLoaded sets adapterDone.
        LoadAdapter loadAdapter = new LoadAdapter();
        loadAdapter.setAdapterLoaded(this);
        loadAdapter.execute(this);

        // The Handler is bound to the main looper, so the delayed runnable runs on the UI thread.
        // It guarantees the splash stays at least 4000 ms, even if the adapter finishes sooner.
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                timerDone = true;
                moveForward();
            }
        }, 4000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the word timer; a splash left early opens no verb list (see moveForward).
        timer.cancel();
    }

    /**
     * Runs on the Timer thread, so it only picks the next word there and hands every view change
     * to the UI thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            String nextWelcome;
            Random random = new Random();
            // Draws again until the word differs from the one shown now, so two ticks in a row
            // never show the same word.
            do {
                final int num = random.nextInt(welcomes.length);
                nextWelcome = welcomes[num];
            } while (nextWelcome.equals(currentWelcome));

            // nextWelcome is reassigned in the loop, so a final copy is needed for the anonymous
            // Runnable to capture it.
            final String finalNextWelcome = nextWelcome;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The labels cross-fade: the new word fades in on tvAnim1 while the previous
                    // word fades out on tvAnim2. currentWelcome is updated last so tvAnim2 still
                    // receives the old word.
                    tvAnim1.setText(finalNextWelcome);
                    tvAnim1.startAnimation(animFadeIn);
                    tvAnim2.startAnimation(animFadeOut);
                    tvAnim2.setText(currentWelcome);
                    currentWelcome = finalNextWelcome;
                }
            });
        }
    }

    /**
     * Called from both completion paths. Only the second call, when both flags are true, acts, and
     * only while the splash is not finishing, so a splash the user left opens no verb list.
     */
    private void moveForward() {
        if (timerDone && adapterDone && !isFinishing()) {
            if (timer != null) {
                timer.cancel();
            }
            final Intent verbsIntent = new Intent(SplashActivity.this, VerbListActivity.class);
            verbsIntent.putExtra("goto_verb", goto_verb);
            verbsIntent.putExtra("goto_url", goto_url);
            // Finishing the splash keeps it off the back stack, so Back from the verb list does
            // not return here.
            finish();
            startActivity(verbsIntent);
        }
    }

    @Override
    public void onAdapterLoaded() {
        adapterDone = true;
        moveForward();
    }

    /**
     * Locale and time zone values are read once here. They are captured as finals because the
     * request builds its body later.
     */
    private void updateDeviceData() {
        final String android_id = Utils.getUniquePsuedoID();
        final String display_language = Locale.getDefault().getDisplayLanguage();
        final String language = Locale.getDefault().getLanguage();
        final String display_country = Locale.getDefault().getDisplayCountry();
        final String country = Locale.getDefault().getCountry();
        final TimeZone tz = TimeZone.getDefault();
        final String timezone = tz.getDisplayName(false, TimeZone.SHORT);
        final String timezone_id = tz.getID();

        String URL = getString(R.string.url_device_data);

        // Both listeners are empty, so neither success nor failure affects the splash flow.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("android_id", android_id);
                params.put("lang_app", getString(R.string.code_lang));
                params.put("language", language);
                params.put("display_language", display_language);
                params.put("country", country);
                params.put("display_country", display_country);
                params.put("timezone", timezone);
                params.put("timezone_id", timezone_id);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("sdk", Build.VERSION.SDK);
                params.put("version", Build.VERSION.RELEASE);
                params.put("version_code", "52");
                return params;
            }
        };

        VolleySingleton.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Reports that the given notification was clicked, sending a fixed click flag of "1" with the
     * device id. The result is ignored, as in updateDeviceData.
     */
    private void updateNotificationRead(final String notification_id) {
        final String android_id = Utils.getUniquePsuedoID();

        String URL = getString(R.string.url_notification_read);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("android_id", android_id);
                params.put("notification_id", notification_id);
                params.put("lang_app", MyApplication.getAppContext().getString(R.string.code_lang));
                params.put("click", "1");
                return params;
            }
        };

        VolleySingleton.getInstance().getRequestQueue().add(stringRequest);
    }

}
