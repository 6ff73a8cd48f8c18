/*
 * Shows one verb by hosting a VerbDetailFragment for the verb id in the intent, with a toolbar
 * star that toggles the verb's favorite state through VerbsHelper. When a connection exists and
 * the app allows ads, it loads a banner and an interstitial. The interstitial is offered on Up and
 * on Back, throttled by a last-shown time kept in the "preferences" SharedPreferences. The banner
 * is paused, resumed and destroyed along with the activity.
 */
package com.welvezo.conjugatorspanish.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.fragments.VerbDetailFragment;

public class VerbDetailActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private AdView adView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Verb shown here; it falls back to 1 when the intent lacks item_id, and it drives both the
     * fragment and the star.
     */
    private long verbId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verb_detail);

        setUpActionBar();

        //SharedPreferences
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        editor = prefs.edit();

        // Get extras
        verbId = getIntent().getLongExtra("item_id", 1);

        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        if (savedInstanceState == null) {
            // Only on first creation: after a recreation the fragment manager restores the
            // existing fragment, and adding another would stack a duplicate.
            Bundle arguments = new Bundle();
            String detailInf = getIntent().getStringExtra("item_inf");
            arguments.putString("item_inf", detailInf);
            arguments.putLong("item_id", verbId);
            VerbDetailFragment fragment = new VerbDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.verb_detail_container, fragment)
                    .commit();
        }


        // Without a connection loadAds is skipped, which leaves adView and interstitialAd null;
        // the ad code below checks for that.
        if (Utils.connectionAvailable(this)) {
            loadAds();
        }

    }

    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.back));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Favorite icon
        getMenuInflater().inflate(R.menu.detail, menu);
        // Treats the first menu item as the favorite toggle; only a verb that is already a
        // favorite gets the filled star.
        MenuItem favItem = menu.getItem(0);
        if (VerbsHelper.isFavorite(verbId)) {
            Drawable favWhite = getResources().getDrawable(R.drawable.ic_star_white_24dp);
            favItem.setIcon(favWhite);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.favorites:
                Drawable empty = getResources().getDrawable(R.drawable.ic_star_border_white_24dp);
                // The favorite state is read from the icon itself. A match with the outline star's
                // ConstantState means the verb is not yet a favorite, so the star is filled and
                // true is saved; otherwise the outline returns and false is saved.
                if (item.getIcon().getConstantState().equals(empty.getConstantState())) {
                    Drawable favWhite = getResources().getDrawable(R.drawable.ic_star_white_24dp);
                    item.setIcon(favWhite);
                    // set as favorite verb (set true)
                    VerbsHelper.setFavorite(true, verbId);
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
                    // delete as favorite (set false)
                    VerbsHelper.setFavorite(false, verbId);
                }
                break;
            case R.id.about:
                Utils.showAboutInfo(this);
                break;
            case R.id.share:
                Utils.shareApp(this);
                break;
            case android.R.id.home:
                // Up button in the action bar
                showInterstitial();
                NavUtils.navigateUpTo(this, new Intent(this, VerbListActivity.class));
                break;
        }
        // Every item is reported as handled, including ids the switch does not list.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterstitial();
    }


    private void showInterstitial() {
        // The interval is milliseconds from adsInterval. With 60000 and lastAdTime 1,000,000, a
        // call at 1,050,000 skips and one at 1,070,000 shows; the first call sees lastAdTime 0 and
        // passes if an ad is loaded.
        if (MyApplication.getInstance().isForeground() && MyApplication.getInstance().showAds()
                && interstitialAd != null) {

            long now = System.currentTimeMillis();
            long lastAdTime = prefs.getLong("lastAdTime", 0);

            if (now - lastAdTime > Integer.parseInt(getString(R.string.adsInterval))) {
                if (interstitialAd.isLoaded() && MyApplication.getInstance().isForeground()) {
                    interstitialAd.show();

                    // commit writes synchronously, so the next check already sees the new time.
                    editor.putLong("lastAdTime", System.currentTimeMillis()).commit();
                }
            }
        }
    }

    /**
     * Lets other code replace the "back" title set in setUpActionBar.
     */
    public void setActionBarTitle(String abTitle) {
        getSupportActionBar().setTitle(abTitle);
    }

    private void loadAds() {
        if (MyApplication.getInstance().showAds()) {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);

            // Loaded ahead of time so showInterstitial can show it at once; isLoaded covers a load
            // that has not finished yet.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));
            AdRequest interstitialAdRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(interstitialAdRequest);
        } else {
            // With ads turned off the banner is hidden and interstitialAd stays null.
            View adsView = findViewById(R.id.adView);
            adsView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        // Passes the lifecycle on to the banner; adView is null whenever loadAds did not load one.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
