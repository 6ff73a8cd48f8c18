/*
 * Hosts the verb list screen and, on large-screen layouts, a detail pane beside it. The choice
 * between one and two panes is made once in onCreate and stored in the static
 * MyApplication.twoPane, which every later decision reads: whether selecting a verb, opening
 * settings or showing interstitial ads happens in this activity or in a separate one. A letter tab
 * bar, a search view and a favorites toggle in the toolbar all drive the VerbListFragment found
 * under R.id.verb_list. Banner and interstitial ads load only when a connection exists and ads are
 * enabled. A purchase callback hides the ads and the no-ads menu entry.
 */
package com.welvezo.conjugatorportuguese.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.welvezo.conjugatorportuguese.MyApplication;
import com.welvezo.conjugatorportuguese.R;
import com.welvezo.conjugatorportuguese.extras.Utils;
import com.welvezo.conjugatorportuguese.extras.VerbsHelper;
import com.welvezo.conjugatorportuguese.fragments.PreferencesFragment;
import com.welvezo.conjugatorportuguese.fragments.VerbDetailFragment;
import com.welvezo.conjugatorportuguese.fragments.VerbListFragment;

import java.util.List;

/**
 * An activity representing a list of Verbs. This activity has different
 * presentations for handset and tablet-size devices.
 * On handsets, the activity presents a list of items, which when touched,
 * lead to a {@link VerbDetailActivity} representing item details.
 * On tablets, the activity presents the list of items and item details
 * side-by-side using two vertical panes.
 */
public class VerbListActivity extends AppCompatActivity implements VerbListFragment.Callbacks, MyApplication.MyPurchasedListener {

    private AdView adView;
    public TabLayout tabLayout;
    /**
     * Set false by marcarTab while it selects a tab in code, so the tab listener skips scrolling
     * the list during that selection.
     */
    private boolean posicionar = true;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * View whose window token Utils.hideKeyboard uses when the search view submits or closes.
     */
    private View nothing;
    private InterstitialAd interstitialAd;
    /**
     * Verb id passed in by the launching intent; 0, the default when the extra is absent, means no
     * verb was requested.
     */
    private int goto_verb = 0;
    /**
     * Becomes null when the launching intent carries no goto_url extra, which is why the later
     * check tests for null before testing for empty.
     */
    private String goto_url = "";
    /**
     * Runs the delayed interstitial that onResume schedules; onPause removes it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verb_list);
        // The layout must be set before this or any other findViewById call, or the lookups return
        // null.
        nothing = findViewById(R.id.nothingatall);

        // Set night mode if previously it was selected in preferences
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            switch (MyApplication.getInstance().getNightMode()) {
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

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        goto_verb = getIntent().getIntExtra("goto_verb", 0);
        goto_url = getIntent().getStringExtra("goto_url");

        setUpActionBar();

        if (findViewById(R.id.verb_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            MyApplication.twoPane = true;
            // Only on first creation. After a recreation the fragment manager restores the detail
            // fragment that was already there, so adding a new one would replace it.
            if (savedInstanceState == null)
                launchDefaultDetailFragment();
        } else {
            // In single mode, so we're not in two-pane mode.
            MyApplication.twoPane = false;
        }

        // In single-pane mode a requested verb opens its detail activity at once, on first creation
        // only. In two-pane mode launchDefaultDetailFragment has already shown it in the side pane.
        if (!MyApplication.twoPane && goto_verb > 0 && savedInstanceState == null) {
            onItemSelected(goto_verb, VerbsHelper.findVerbById(goto_verb).getInfinitive());
        }

        // Ads and the rate-me prompt are skipped offline. adView and interstitialAd then stay
        // null, which the lifecycle methods check before using them.
        if (Utils.connectionAvailable(this)) {
            loadAds();
            Utils.showRateMe(this);
        }

        if (goto_url != null && !goto_url.equals("") && savedInstanceState == null) {
            openUrl(goto_url);
        }

        // Registers for purchase results, which arrive in onItemPurchased.
        MyApplication.getInstance().setMyPurchasedListener(this);

    }

    private void setUpActionBar() {
        // One tab is added per character of this string. A tab's position is therefore the index
        // of its letter, and that index is what goToLetter receives.
        char[] letters = getString(R.string.alphabet).toCharArray();

        Toolbar toolbar = findViewById(R.id.app_bar);

        //Set app logo (flag) taking the name from strings
        toolbar.setLogo(getResources().getIdentifier(getString(R.string.code_lang), "mipmap", getPackageName()));

        // Tabs add dynamic inside activity_main.xml
        // Tab selection in relation to activity_main.xml
        tabLayout = findViewById(R.id.app_bar_tablayout);
        for (int i = 0; i < letters.length; i++)
            tabLayout.addTab(tabLayout.newTab().setText("" + letters[i]));

        // Listener to detect when a tab is selected
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When the tab is clicked, it is positioned based on the letter indicated in the tab
                if (posicionar) ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).goToLetter(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        setSupportActionBar(toolbar);
    }

    private void launchDefaultDetailFragment() {
        // Defaults come from resources. A positive goto_verb replaces both the id and the
        // infinitive so the requested verb is shown first.
        long default_item_id = getResources().getInteger(R.integer.default_item_id);
        String itemInfinitive = getString(R.string.default_item);
        if (goto_verb > 0) {
            itemInfinitive = VerbsHelper.findVerbById(goto_verb).getInfinitive();
            default_item_id = goto_verb;
        }
        Bundle arguments = new Bundle();
        arguments.putLong("item_id", default_item_id);
        arguments.putString("item_inf", itemInfinitive);
        VerbDetailFragment fragment = new VerbDetailFragment();
        fragment.setArguments(arguments);
        // replace rather than add, so the container holds one detail fragment at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.verb_detail_container, fragment).commit();
    }

    /**
     * Callback method from {@link VerbListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(long id, String infinitive) {

        // Runs in both modes so a keyboard left open by the search box does not cover the detail.
        hideKeyboard();

        if (MyApplication.twoPane) {

            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putLong("item_id", id);
            arguments.putString("item_inf", infinitive);
            VerbDetailFragment fragment = new VerbDetailFragment();
            fragment.setArguments(arguments);
            // Closes an open settings pane, which the platform fragment manager holds.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.verb_detail_container, fragment).commit();

        } else {
            // In single-pane mode, launch the detail activity
            // for the selected item id.
            Intent detailIntent = new Intent(this, VerbDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            detailIntent.putExtra("item_inf", infinitive);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Hide keyboard keeping the focus on search box
                Utils.hideKeyboard(nothing);
                // Hide tabLayout once the search is submitted
                findViewById(R.id.app_bar_tablayout).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery(s);
                // Shows or hides tabLayout depending if there are characters written in search box
                findViewById(R.id.app_bar_tablayout).setVisibility(s.length() > 1 ? View.GONE : View.VISIBLE);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //Remove keyboard when the search view closes
                Utils.hideKeyboard(nothing);
                // Remove search text
                ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery("");
                // Returning false lets SearchView carry out its default close behaviour after the
                // query has been reset here.
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When search opens automatically the favorite button is loaded as is inactive
                VerbListFragment verbListFragment = (VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list);
                // Takes the menu item at index 1 and resets it to the star icon, matching the
                // non-favorites state set on the fragment on the next line.
                menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                verbListFragment.setFavorites(false);
            }
        });

        // Hide no ads icon if user has purchase it
        MenuItem item = menu.findItem(R.id.noads);
        // The item is hidden when MyApplication reports that ads should not be shown;
        // onItemPurchased does the same after a purchase made during this session.
        if (item != null && !MyApplication.getInstance().showAds()) {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favorites:
                // When the favorites button was selected it changes the image and generates the search based on that
                VerbListFragment verbListFragment = (VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list);
                Drawable iconFavorites = item.getIcon();
                // The current icon holds the toggle state. If it is the list icon, favorites are
                // on, so this branch turns them off, shows the star and restores the letter tabs.
                // Otherwise favorites are turned on and the tabs are hidden, since letter jumps
                // don't apply to the favorites list.
                if (iconFavorites.getConstantState().equals(getResources().getDrawable(R.drawable.ic_view_list_white_24dp).getConstantState())) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                    verbListFragment.setFavorites(false);
                    findViewById(R.id.app_bar_tablayout).setVisibility(View.VISIBLE);
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_view_list_white_24dp));
                    verbListFragment.setFavorites(true);
                    findViewById(R.id.app_bar_tablayout).setVisibility(View.GONE);
                }
                break;
            case R.id.noads:

                // Requests a one-time in-app product identified by the SKU string resource. The
                // outcome is delivered through the purchase listener registered in onCreate, not
                // as a return value here.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(getString(R.string.iap_noads_id))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();

                BillingClient billingClient = MyApplication.getInstance().getBillingClient();

                billingClient.launchBillingFlow(this, flowParams);

                break;
            case R.id.share:
                Utils.shareApp(this);
                break;
            case R.id.privacy:
                // The privacy URL is a format string filled with the language code.
                openUrl(getString(R.string.url_privacy, getString(R.string.code_lang)));
                break;
            case R.id.about:
                Utils.showAboutInfo(this);
                break;
            case R.id.settings:
                goToSettings();
                break;
            default:
                break;
        }
        return true;
    }

    public void goToSettings() {

        hideKeyboard();

        if (MyApplication.twoPane) {
            // In two-pane mode, show the settings fragment
            getFragmentManager().beginTransaction().add(R.id.verb_detail_container, new PreferencesFragment()).addToBackStack("").commit();
        } else {
            // In single-pane mode, launch the settings activity
            Intent settingsIntent = new Intent(this, PreferencesActivity.class);
            startActivity(settingsIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search intents delivered while the activity already exists pass their query straight to
        // the list fragment.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH))
            ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery(intent.getStringExtra(SearchManager.QUERY));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the verb list view. Flag 0 means no special hide conditions.
        imm.hideSoftInputFromWindow(findViewById(R.id.verb_list).getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // An open settings pane (two-pane mode) is closed first.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        // Otherwise Back asks for confirmation instead of running the default back handling. The
        // dialog cannot be dismissed by touching outside, so the user must choose one of the two
        // buttons.
        builder.setMessage(R.string.want_exit).setCancelable(false).setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        // adView is null unless loadAds ran while ads were enabled.
        if (adView != null) adView.pause();
        // A pending interstitial is dropped; onResume schedules it again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    @Override
    protected void onResume() {

        // On API 28 and below, records whether the current configuration is in night mode. An
        // undefined night flag counts as day.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // If the phone is set to automatic night mode set the boolean accordingly
            Configuration configuration = getResources().getConfiguration();
            int nightModeFlags = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    MyApplication.getInstance().setNight(true);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    MyApplication.getInstance().setNight(false);
                    break;
            }
        }

        // if theme change recreates the activity to load it
        if (!MyApplication.twoPane) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            int valor = Integer.parseInt(sharedPrefs.getString(getString(R.string.settings_night_mode_key), "0"));
            if (valor != MyApplication.getInstance().getNightMode()) {
                MyApplication.getInstance().setNightMode(valor);
                reload();
            }
        }

        if (adView != null) adView.resume();

        if (MyApplication.getInstance().showAds() && MyApplication.twoPane && interstitialAd != null) {
            // Elapsed milliseconds since the last interstitial, compared with the interval string
            // resource parsed as an integer. With no stored time the default 0 makes the
            // difference the full current epoch time, so the first check passes.
            if (System.currentTimeMillis() - prefs.getLong("lastAdTime", 0) > Integer.parseInt(getString(R.string.adsInterval))) {
                // The ad is attempted 15000 ms later. At that point it is shown only if the app is
                // still in the foreground and the ad has finished loading. Only a shown ad updates
                // lastAdTime, so a skipped one is retried on a later resume.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // It displays the interstitial when it is in the foreground
                        if (MyApplication.getInstance().isForeground() && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            editor.putLong("lastAdTime", System.currentTimeMillis()).commit();
                        }
                    }
                }, 15000);
            }
        }
        super.onResume();
    }

    /**
     * Restarts with the same intent, less its goto_verb and goto_url extras, which were already
     * opened, and suppresses the transition animation so the restart looks like an in-place refresh.
     */
    public void reload() {
        Intent intent = getIntent();
        intent.removeExtra("goto_verb");
        intent.removeExtra("goto_url");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    private void loadAds() {

        // When ads are disabled the banner view is hidden so it takes no layout space.
        if (MyApplication.getInstance().showAds()) {

            // AD Banner
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // The interstitial is only loaded in two-pane mode
            if (MyApplication.twoPane) {
                interstitialAd = new InterstitialAd(this);

                interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));
                AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialAdRequest);
            }
        } else findViewById(R.id.adView).setVisibility(View.GONE);

    }


    /**
     * Selects a tab to reflect a position without scrolling the list. The tab listener runs inside
     * select(), so posicionar is cleared around that call. Positions out of range give a null tab
     * and are ignored.
     */
    public void marcarTab(int position) {
        // Mark tab without triggering the tab listener
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            posicionar = false;
            tab.select();
            posicionar = true;
        }
    }

    private void openUrl(String url) {
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onItemPurchased(int id, List<Purchase> purchases) {
        findViewById(R.id.adView).setVisibility(View.GONE);
        if (adView != null) adView.destroy();

        // Hide no ads icon if user has purchased
        Toolbar toolbar = findViewById(R.id.app_bar);
        // The toolbar is the support action bar, so its menu holds the items inflated in
        // onCreateOptionsMenu, including the no-ads entry hidden here.
        MenuItem item = toolbar.getMenu().findItem(R.id.noads);
        item.setVisible(false);
    }

}
