/*
 * Shows one verb's conjugation in a VerbDetailFragment and lets the user mark it as a favourite
 * from the toolbar. It also runs a banner ad plus an interstitial shown on Back or Up. The
 * interstitial is rate-limited by a timestamp kept in the "preferences" shared preferences. Ads
 * are set up only when a connection is available and ads are enabled; otherwise adView and
 * interstitialAd stay null and every ad step is skipped.
 */
package com.welvezo.conjugatorportuguese.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.extras.Utils;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.fragments.VerbDetailFragment;

public class VerbDetailActivity extends AppCompatActivity {

    private AdView adView;
    private InterstitialAd interstitialAd;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private long verbId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verb_detail);

        setUpActionBar();

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Verb id from the launching intent, defaulting to 1 when absent. It is used for the
        // fragment arguments and the favourite lookups.
        verbId = getIntent().getLongExtra("item_id", 1);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_inf", getIntent().getStringExtra("item_inf"));
            arguments.putLong("item_id", verbId);
            VerbDetailFragment fragment = new VerbDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.verb_detail_container, fragment)
                    .commit();
        }

        // Without a connection loadAds never runs, so the banner keeps its layout visibility and
        // both ad fields remain null.
        if (Utils.connectionAvailable(this)) {
            loadAds();
        }

    }

    private void setUpActionBar() {
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.back));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        // The first item of the detail menu is treated as the favourite toggle. Its star is
        // switched to filled when the verb is already a favourite.
        MenuItem favorite = menu.getItem(0);
        if (VerbsHelper.isFavorite(verbId)) {
            favorite.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.about:
                Utils.showAboutInfo(this);
                break;

            case R.id.favorites:
                // The toggle's state is read from the icon itself. An outline star means "not
                // favourite", so the tap fills it and stores true; any other icon is reset to
                // outline and stores false.
                if (item.getIcon().getConstantState().equals(getResources().getDrawable(R.drawable.ic_star_border_white_24dp).getConstantState())) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                    VerbsHelper.setFavorite(true, verbId);
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
                    VerbsHelper.setFavorite(false, verbId);
                }
                break;

            case R.id.share:
                Utils.shareApp(this);
                break;

            // Shows an interstitial if one is due, then returns explicitly to VerbListActivity.
            case android.R.id.home:
                showInterstitial();
                NavUtils.navigateUpTo(this, new Intent(this, VerbListActivity.class));
                break;

        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterstitial();
    }

    /**
     * Shows an ad only when the app is in the foreground, ads are enabled, and more than
     * adsInterval milliseconds have passed since the stored lastAdTime. For example, with an
     * interval of 60000, an ad shown 30000 ms ago blocks another. The default of 0 lets the first
     * ad through.
     */
    private void showInterstitial() {
        if (MyApplication.getInstance().isForeground()) {
            if (MyApplication.getInstance().showAds()) {
                // Ensure that Ads don't show too often
                long lastAdTime = prefs.getLong("lastAdTime", 0);
                if (interstitialAd != null && System.currentTimeMillis() - lastAdTime > Integer.parseInt(getString(R.string.adsInterval))) {
                    if (interstitialAd.isLoaded() && MyApplication.getInstance().isForeground()) {
                        interstitialAd.show();
                        // commit writes synchronously, so the next check in this or a new screen
                        // already sees the updated time.
                        editor.putLong("lastAdTime", System.currentTimeMillis()).commit();
                    }
                }
            }
        }
    }

    /**
     * Lets other code replace the "back" title set in setUpActionBar.
     */
    public void setActionBarTitle(String string) {
        getSupportActionBar().setTitle(string);
    }

    /**
     * The banner and the interstitial each get their own request. The interstitial is only
     * preloaded here and shown later by showInterstitial. When ads are disabled, the banner view
     * is removed from the layout.
     */
    private void loadAds() {
        if (MyApplication.getInstance().showAds()) {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));
            adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    /**
     * Pause, resume and destroy are forwarded to the banner only when it was created by loadAds.
     */
    @Override
    protected void onPause() {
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
