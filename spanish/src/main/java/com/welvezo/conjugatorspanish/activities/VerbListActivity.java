/*
 * Hosts the alphabetical verb list and picks its layout mode: if the inflated layout has a
 * verb_detail_container, the screen is two-pane and details open as a fragment beside the list;
 * otherwise selecting a verb starts VerbDetailActivity. The mode is stored in the static
 * MyApplication.twoPane, which later methods read for navigation, settings, night mode and ads, so
 * onCreate sets it before they run. Toolbar tabs, one per alphabet letter, scroll the list, while
 * the search view and the favorites toggle filter the list fragment and hide the tab bar. Banner
 * ads, a two-pane interstitial and a no-ads purchase are handled here, and the launching intent
 * may carry a verb id or URL to open at once.
 */
package com.welvezo.conjugatorspanish.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.welvezo.conjugatorspanish.MyApplication;
import com.welvezo.conjugatorspanish.R;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.fragments.PreferencesFragment;
import com.welvezo.conjugatorspanish.fragments.VerbDetailFragment;
import com.welvezo.conjugatorspanish.fragments.VerbListFragment;

import java.util.List;

/**
 * An activity representing a list of Verbs. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link VerbDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link VerbListFragment} and the item details
 * (if present) is a {@link VerbDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link VerbListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class VerbListActivity extends AppCompatActivity
        implements VerbListFragment.Callbacks, MyApplication.MyPurchasedListener {

    /**
     * Stores SharedPreferences
     */
    private SharedPreferences prefs;
    /**
     * Editor on prefs, used only to record lastAdTime once an interstitial has actually been
     * shown.
     */
    private SharedPreferences.Editor editor;

    /**
     * Created only in two-pane mode when ads are enabled; it stays null otherwise, which onResume
     * checks before scheduling a show.
     */
    private InterstitialAd interstitialAd;

    /**
     * Assigned only by loadAds when ads are shown, so it stays null without a connection or after
     * the no-ads purchase path; lifecycle methods check for null.
     */
    private AdView adView;

    /**
     * View passed to Utils.hideKeyboard by the search listeners.
     */
    private View nothing;

    /**
     * Holds one tab per character of the alphabet string, so a tab's position is the letter index
     * the list fragment scrolls to.
     */
    public TabLayout tabLayout;

    private boolean posicionar = true; //Indica si debemos desplazar la lista al cambiar de pestaña (lo anulamos al marcar la pestaña desde la lista)

    /**
     * Verb id from the launching intent; 0, the default when the extra is absent, means no verb
     * was requested, and only values above 0 are acted on.
     */
    private int goto_verb = 0;

    /**
     * getStringExtra returns null when the extra is missing, so this can become null and is
     * checked before use.
     */
    private String goto_url = "";

    /**
     * Runs the delayed interstitial that onResume schedules; onPause removes it.
     */
    private final Handler adHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verb_list);

        // Applies the stored night preference on API 28 and below; any value other than 0, 1 or 2
        // leaves the default night mode unchanged.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Preferencia: 0 = claro, 1 = oscuro, 2 = seguir al sistema
            switch (MyApplication.getInstance().getNightMode()){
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

        nothing = findViewById(R.id.nothingatall);
        // A named preferences file, separate from the default shared preferences that onResume
        // reads for the night mode setting.
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        goto_verb = getIntent().getIntExtra("goto_verb", 0);
        goto_url = getIntent().getStringExtra("goto_url");

        setUpActionBar();

        // Comprobamos si estamos en modo dos paneles o no
        if(findViewById(R.id.verb_detail_container) != null) {
            // Static flag read by onItemSelected, goToSettings, onResume and loadAds, so it must
            // be set before loadAds runs further down.
            MyApplication.twoPane = true;

            // Only on a fresh start; after a configuration change the fragment manager restores
            // the existing detail fragment, and replacing it would reset what the user was
            // viewing.
            if (savedInstanceState == null) {
                launchDefaultDetailFragment();
            }
        } else {
            MyApplication.twoPane = false;
        }

        // In two-pane mode the requested verb is shown by launchDefaultDetailFragment instead;
        // here it opens the detail activity straight away, on first creation only. findVerbById's
        // result is used without a null check, so the id must exist.
        if(!MyApplication.twoPane && goto_verb>0 && savedInstanceState == null){
            onItemSelected(goto_verb, VerbsHelper.findVerbById(goto_verb).getInfinitive());
        }

        // Ads and the rate prompt are skipped entirely when there is no connection, leaving adView
        // and interstitialAd null.
        if(Utils.connectionAvailable(this)) {
            loadAds();
            Utils.showRateMe(this);
        }

        if(goto_url!=null && !goto_url.equals("") && savedInstanceState == null){
            openUrl(goto_url);
        }

        // Registers this activity so onItemPurchased can remove the ads and the buy entry after a
        // purchase.
        MyApplication.getInstance().setMyPurchasedListener(this);
    }

    /**
     * Create the Actionbar
     */
    private void setUpActionBar() {

        // Each character becomes a tab in order, e.g. the third character gets position 2, which
        // goToLetter receives when that tab is selected.
        char[] chars = getString(R.string.alphabet).toCharArray();

        Toolbar toolbar = findViewById(R.id.app_bar);

        // The logo is looked up by name as a mipmap resource called after the code_lang string;
        // getIdentifier returns 0 when no such resource exists.
        toolbar.setLogo(getResources().getIdentifier(getString(R.string.code_lang),
                "mipmap", getPackageName()));

        tabLayout = findViewById(R.id.app_bar_tablayout);

        for (int i = 0; i < chars.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText("" + chars[i]));
        }

        // El "scrollado" de la lista con las pestañas
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // posicionar is false only while marcarTab selects a tab from code, so a tab
                // change driven by the list does not scroll the list again.
                if(posicionar) {
                    ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).goToLetter(tab.getPosition());
                }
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

    /**
     * Open the default detail fragment
     */
    private void launchDefaultDetailFragment() {
        // Falls back to the default verb id and infinitive from resources unless the intent asked
        // for a specific verb.
        int id = getResources().getInteger(R.integer.default_item_id);
        String inf = getString(R.string.default_item);

        if(goto_verb>0){
            inf = VerbsHelper.findVerbById(goto_verb).getInfinitive();
            id = goto_verb;
        }

        // In two-pane mode, show the detail view in this activity by
        // adding or replacing the detail fragment using a
        // fragment transaction.
        Bundle arguments = new Bundle();
        // Same keys that onItemSelected uses for the fragment arguments and the detail activity
        // extras.
        arguments.putLong("item_id", id);
        arguments.putString("item_inf", inf);

        VerbDetailFragment fragment = new VerbDetailFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.verb_detail_container, fragment)
                .commit();
    }

    /**
     * Callback method from {@link VerbListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(long id, String inf) {
        // Closes the soft keyboard first, e.g. when the verb was picked while typing a search.
        hideKeyboard();

        if (MyApplication.twoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putLong("item_id", id);
            arguments.putString("item_inf", inf);

            VerbDetailFragment fragment = new VerbDetailFragment();
            fragment.setArguments(arguments);
            // Closes an open settings pane, which the platform fragment manager holds.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.verb_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, VerbDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            detailIntent.putExtra("item_inf", inf);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) (menu.findItem(R.id.search)).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery(newText);
                // The tab bar is hidden once the query exceeds one character: "ha" hides it, while
                // "h" or an empty query keeps it visible.
                findViewById(R.id.app_bar_tablayout).setVisibility((newText.length()>1) ? View.GONE : View.VISIBLE);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.hideKeyboard(nothing);
                findViewById(R.id.app_bar_tablayout).setVisibility(View.GONE);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Utils.hideKeyboard(nothing);
                ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery("");
                // Returning false lets SearchView run its default close handling after the list
                // filter is cleared.
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerbListFragment frag = (VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list);
                // Opening search leaves favorites mode: the menu item at index 1 gets the star
                // icon, which is the icon the favorites toggle shows while favorites are off.
                menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                frag.setFavorites(false);
            }
        });

        MenuItem menu_buy = menu.findItem(R.id.noads);

        if(menu_buy != null) {
            // The no-ads entry is hidden once ads are no longer shown.
            if (!MyApplication.getInstance().showAds()) {
                menu_buy.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        VerbListFragment frag;

        switch (item.getItemId()){
            case R.id.settings: {
                goToSettings();
                break;
            }
            case R.id.share: {
                Utils.shareApp(this);
                break;
            }
            case R.id.about: {
                Utils.showAboutInfo(this);
                break;
            }
            case R.id.privacy: {
                openUrl(getString(R.string.url_privacy, getString(R.string.code_lang)));
                break;
            }
            case R.id.favorites: {
                frag = (VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list);
                // Favorites state is not kept in a field; it is read from the current icon by
                // comparing constant states. The list icon means favorites are showing, so a tap
                // returns to the full list with tabs, and the star icon switches to favorites and
                // hides the tabs.
                if (item.getIcon().getConstantState().equals(getResources().getDrawable(R.drawable.ic_view_list_white_24dp).getConstantState())) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                    frag.setFavorites(false);
                    findViewById(R.id.app_bar_tablayout).setVisibility(View.VISIBLE);
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_view_list_white_24dp));
                    frag.setFavorites(true);
                    findViewById(R.id.app_bar_tablayout).setVisibility(View.GONE);
                }
                break;
            }
            case R.id.noads: {
                // Starts the in-app purchase flow for the no-ads product; the outcome is not
                // handled in this method, and onItemPurchased is the listener registered in
                // onCreate.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSku(getString(R.string.iap_noads_id))
                                        .setType(BillingClient.SkuType.INAPP)
                                        .build();
                MyApplication.getInstance().getBillingClient().launchBillingFlow(this, flowParams);
            }
        }
        // Every item reports the event as handled, including ids not matched above.
        return true;
    }

    public void goToSettings() {
        hideKeyboard();

        if(MyApplication.twoPane) {
            // Adds the preferences fragment over the detail pane through the platform fragment
            // manager, not the support manager that holds the detail fragments.
            getFragmentManager().beginTransaction()
                    .add(R.id.verb_detail_container, new PreferencesFragment())
                    .addToBackStack("")
                    .commit();
        }else{
            Intent i = new Intent(this, PreferencesActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Search intents delivered to this running activity pass their query straight to the list
        // filter.
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
            ((VerbListFragment) getSupportFragmentManager().findFragmentById(R.id.verb_list)).setSearchQuery(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    public void hideKeyboard(){
        InputMethodManager imm  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the list view's window token, so the verb_list view must be present in the layout.
        imm.hideSoftInputFromWindow(findViewById(R.id.verb_list).getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // An open settings pane (two-pane mode) is closed first.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        // The default back handling is never called: otherwise Back asks for confirmation, and
        // only the positive button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.want_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        VerbListActivity.this.finish();
                    }

                })
                .setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // A pending interstitial is dropped; onResume schedules it again.
        adHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {

        // Records on API 28 and below whether the current configuration is night; an undefined
        // night mode counts as day.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            int darkModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            switch (darkModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    MyApplication.getInstance().setNight(true);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    MyApplication.getInstance().setNight(false);
                    break;
            }
        }

        // Single-pane only: the night setting is stored as a string in default preferences, "0" if
        // unset. If the user picked "1" in PreferencesActivity while the app holds 0, it is saved
        // as 1 and the activity reloads so onCreate applies it.
        if(!MyApplication.twoPane) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String night = sp.getString(getString(R.string.settings_night_mode_key), "0");

            int nightmode = Integer.parseInt(night);

            if (nightmode != MyApplication.getInstance().getNightMode()) {
                MyApplication.getInstance().setNightMode(nightmode);
                reload();
            }
        }

        if (adView != null) {
            adView.resume();
        }

        // Mostramos el intersticial a los 15 segundos si ha pasado el intervalo
        if (MyApplication.getInstance().showAds() && MyApplication.twoPane && interstitialAd != null && (System.currentTimeMillis() - prefs.getLong("lastAdTime", 0) > Integer.parseInt(getString(R.string.adsInterval)))) {
            // Reached only when ads are on, the layout is two-pane, an interstitial exists and
            // more milliseconds than adsInterval have passed since lastAdTime, which reads 0
            // before any show, so the first check passes.
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked after 15000 ms because the user may have left or the ad may still
                    // be loading; lastAdTime is written only on an actual show, so a skipped show
                    // is tried again on a later resume.
                    if (MyApplication.getInstance().isForeground() && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        editor.putLong("lastAdTime", System.currentTimeMillis()).commit();
                    }
                }
            }, 15000);
        }

        super.onResume();
    }

    /**
     * Reload activity when change settings
     */
    public void reload() {
        // Reuses the launching intent less its goto_verb and goto_url extras, so the restarted
        // activity does not open them again.
        Intent intent = getIntent();
        intent.removeExtra("goto_verb");
        intent.removeExtra("goto_url");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    private void loadAds(){
        if (MyApplication.getInstance().showAds()) {
            // The only place adView is assigned, which is why the other lifecycle methods guard it
            // against null.
            adView = findViewById(R.id.adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);

            // Relies on twoPane having been set earlier in onCreate; single-pane screens get only
            // the banner.
            if (MyApplication.twoPane) {

                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));

                AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialAdRequest);
            }
        } else {
            // With ads disabled the banner is hidden but adView stays null.
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    /**
     * Selects the tab for a letter without scrolling the list, then restores posicionar; an
     * out-of-range position gives a null tab and is ignored.
     */
    public void marcarTab(int pos) {
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        if(tab != null) {
            posicionar = false;
            tab.select();
            posicionar = true;
        }
    }

    private void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL is parsed as given and handed to whichever app handles ACTION_VIEW for it.
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onItemPurchased(int code, List<Purchase> purchases) {
        // Hides and destroys the banner and then hides the buy entry, regardless of the code and
        // purchases passed in.
        findViewById(R.id.adView).setVisibility(View.GONE);

        if(adView != null) {
            adView.destroy();
        }

        Toolbar toolbar = findViewById(R.id.app_bar);
        Menu menu = toolbar.getMenu();
        // The menu is read from the toolbar, which setUpActionBar installed as the support action
        // bar, so it holds the items inflated in onCreateOptionsMenu.
        MenuItem menu_buy = menu.findItem(R.id.noads);

        menu_buy.setVisible(false);
    }
}
