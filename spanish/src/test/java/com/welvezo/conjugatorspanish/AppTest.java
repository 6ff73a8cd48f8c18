/*
 * Robolectric end-to-end tests that drive the app's activities against a local stub conjugation
 * server. setUp clears the shared adapter, points standard output at the posts buffer, and starts
 * the server; tearDown stops whichever server is current and restores the output. Tests look in
 * posts for the request lines that appear there. Background work (loading, downloads) finishes off
 * the main thread, so tests call waitFor, which steps the main looper until the expected state
 * holds. Helpers open the splash, list and detail screens, and read or write conjugations in the
 * database through VerbsDAO.
 */
package com.welvezo.conjugatorspanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.welvezo.conjugatorspanish.activities.PreferencesActivity;
import com.welvezo.conjugatorspanish.activities.SplashActivity;
import com.welvezo.conjugatorspanish.activities.VerbDetailActivity;
import com.welvezo.conjugatorspanish.activities.VerbListActivity;
import com.welvezo.conjugatorspanish.adapters.VerbDetailAdapter;
import com.welvezo.conjugatorspanish.adapters.VerbListAdapter;
import com.welvezo.conjugatorspanish.database.VerbsDAO;
import com.welvezo.conjugatorspanish.extras.Utils;
import com.welvezo.conjugatorspanish.extras.VerbsHelper;
import com.welvezo.conjugatorspanish.fragments.PreferencesFragment;
import com.welvezo.conjugatorspanish.fragments.VerbDetailFragment;
import com.welvezo.conjugatorspanish.model.Conjugation;
import com.welvezo.conjugatorspanish.model.Verb;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import stubserver.ConjugationServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** A stored conjugation as the server's JSON gives it, with synonyms and translations. */
    static final String STORED = "{\"id\":19,\"verb\":\"hablar\",\"nffs\":[{\"name\":\"Infinitivo\",\"value\":\"hablar\"}],"
            + "\"modes\":[{\"name\":\"Indicativo\",\"tenses\":[{\"name\":\"Presente\",\"value\":\"yo hablo<br>tú hablas\"}]}],"
            + "\"synonyms\":[\"conversar\"],\"translations\":[\"to speak\"]}";

    /**
     * detailWithBadDataWarnsClosesAndLogsTheError swaps in its own server, so tearDown stops
     * whatever this field points to at the end.
     */
    private HttpServer server;
    /**
     * Everything printed to standard output during a test collects here; tests search it for
     * request lines such as "POST /es/log".
     */
    private final ByteArrayOutputStream posts = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // list() waits for a non-null adapter, so clearing it makes that wait see the adapter from
        // this test's load rather than one left in the singleton.
        VerbsSingleton.getInstance().setAdapter(null);
        stdout = System.out;
        // Autoflush is on, so each printed line reaches the buffer at once and a waiting test can
        // see it.
        System.setOut(new PrintStream(posts, true));
        server = ConjugationServer.start(new File(".."));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setOut(stdout);
    }

    /** Runs the main looper until the condition holds, so background work (AsyncTask, Volley) can post back. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 seconds of real time. The final assert then turns a timeout
        // into a failure instead of a hang.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass advances the main looper by 100 ms so posted callbacks and delays run. The
            // short real sleep lets background threads make progress between passes.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent throughSplash(Intent intent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash only starts the next screen after its background work, so peek (which does
        // not consume) is polled first. getNextStartedActivity then takes the intent so it can be
        // passed on.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private VerbListActivity list(Intent intent) throws Exception {
        VerbListActivity list = Robolectric.buildActivity(VerbListActivity.class, intent).setup().get();
        // Both the shared adapter and the RecyclerView's adapter must be set before rows can be
        // read.
        waitFor(() -> VerbsSingleton.getInstance().getAdapter() != null && verbList(list).getAdapter() != null);
        return list;
    }

    private VerbListActivity list() throws Exception {
        return list(new Intent(context, VerbListActivity.class));
    }

    private static RecyclerView verbList(VerbListActivity list) {
        return list.findViewById(R.id.rv_verblist);
    }

    private static Menu menu(android.app.Activity activity) {
        // Menu inflation is posted to the looper, so it is run first, or the toolbar menu could
        // still be empty.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu();
    }

    /** Lays the list out tall enough to hold its rows and gives the row at that position. */
    private static View row(RecyclerView rows, int position) {
        layOut(rows, 20000);
        // findViewHolderForAdapterPosition gives null for rows not laid out, which is why the list
        // is first made 20000 px tall.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out at that height and gives the position of its first visible row. */
    private static int layOut(RecyclerView rows, int height) {
        // Measure and layout run by hand at a fixed 480 px width, so the visible range depends
        // only on the height and the scroll position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, height);
        return ((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private VerbDetailActivity detail(long id, String infinitive) {
        // The extras carry the verb id and infinitive under the keys the detail screen reads.
        Intent intent = new Intent(context, VerbDetailActivity.class).putExtra("item_id", id).putExtra("item_inf", infinitive);
        return Robolectric.buildActivity(VerbDetailActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void store(String json) {
        VerbsDAO dao = new VerbsDAO(context);
        dao.open();
        // The JSON is parsed into a Conjugation with Gson and inserted, so a test can set up a
        // stored copy without the server.
        dao.addConjugation(new Gson().fromJson(json, Conjugation.class));
        dao.close();
    }

    private Conjugation stored(long id) {
        VerbsDAO dao = new VerbsDAO(context);
        dao.open();
        Conjugation conjugation = dao.getConjugation(id);
        dao.close();
        return conjugation;
    }

    @Test
    public void startGoesFromSplashToTheSortedVerbListAndPostsTheDeviceData() throws Exception {
        Intent next = throughSplash(new Intent(context, SplashActivity.class));
        assertEquals(VerbListActivity.class.getName(), next.getComponent().getClassName());
        // "abrir" at index 0 shows that the list is sorted.
        assertEquals("abrir", VerbsSingleton.getInstance().getVerbsList().get(0).getInfinitive());
        // Device data is posted in the background with the app language, so the test waits for
        // both parts of the request.
        waitFor(() -> posts.toString().contains("POST /es/device_data") && posts.toString().contains("lang_app=es"));

        // Left with Back before both gates close: no verb list opens afterwards.
        VerbsSingleton.getInstance().setAdapter(null);
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().finish();
        left.pause().stop().destroy();
        waitFor(() -> VerbsSingleton.getInstance().getAdapter() != null);
        // After the load ends, five seconds of looper time let any delayed start run; none may
        // start, because the splash was left.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void notificationReportsTheReadAndOpensItsVerbOrPage() throws Exception {
        // A notification with id 7 asks to open verb 48.
        Intent verb = throughSplash(new Intent(context, SplashActivity.class)
                .putExtra("notification_id", "7").putExtra("action", "open_verb").putExtra("value", "48"));
        waitFor(() -> posts.toString().contains("POST /es/notification_read") && posts.toString().contains("notification_id=7"));
        // The splash passes the extras on to the list, which opens the detail for verb 48,
        // expected to be "oír".
        Intent opened = shadowOf(list(verb)).getNextStartedActivity();
        assertEquals(VerbDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("oír", opened.getStringExtra("item_inf"));

        Intent page = throughSplash(new Intent(context, SplashActivity.class)
                .putExtra("action", "url").putExtra("value", "http://localhost:8052/news"));
        // With action "url", the list opens the given page in a VIEW intent as it starts.
        ActivityController<VerbListActivity> opening = Robolectric.buildActivity(VerbListActivity.class, page).setup();
        Intent view = shadowOf(opening.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8052/news", view.getDataString());
        // Recreated (rotation) or reloaded (settings change): the page is not opened again.
        opening.recreate();
        assertNull(shadowOf(opening.get()).getNextStartedActivity());
        opening.get().reload();
        // The reload starts the list again with an intent that no longer carries the goto_url
        // extra.
        assertFalse(shadowOf(opening.get()).getNextStartedActivity().hasExtra("goto_url"));
    }

    @Test
    public void letterTabsScrollTheListAndFastScrollMarksTheTab() throws Exception {
        VerbListActivity list = list();
        String alphabet = context.getString(R.string.alphabet);
        // Each character of the alphabet string gets one tab.
        assertEquals(alphabet.length(), list.tabLayout.getTabCount());
        RecyclerView rows = verbList(list);
        // A first layout gives the list a size, so selecting a tab can scroll it and the second
        // layout reports the new first row.
        layOut(rows, 800);
        list.tabLayout.getTabAt(alphabet.indexOf('C')).select();
        int first = layOut(rows, 800);
        assertTrue(text(rows.findViewHolderForAdapterPosition(first).itemView, R.id.verb_list_text).startsWith("c"));

        // marcarTab only marks the tab, as fast scrolling needs: the selection changes but the
        // first visible row stays where it was.
        list.marcarTab(alphabet.indexOf('T'));
        assertEquals(alphabet.indexOf('T'), list.tabLayout.getSelectedTabPosition());
        assertEquals(first, layOut(rows, 800));
    }

    @Test
    public void sectionsAreTheAlphabetAndMapPositionsBothWays() throws Exception {
        list();
        VerbListAdapter adapter = VerbsSingleton.getInstance().getAdapter();
        Object[] sections = adapter.getSections();
        // Joined in order, the sections spell the alphabet string.
        assertEquals(context.getString(R.string.alphabet), String.join("", java.util.Arrays.copyOf(sections, sections.length, String[].class)));
        List<Verb> verbs = VerbsSingleton.getInstance().getVerbsList();
        for (int position = 0; position < verbs.size(); position++) {
            int section = adapter.getSectionForPosition(position);
            // The expected section is the accent-free first letter in upper case: "oír" becomes
            // "oir", then "O".
            String letter = Utils.cleanStringForSorting(verbs.get(position).getInfinitive()).substring(0, 1).toUpperCase();
            assertEquals(letter, sections[section]);
            // A section starts at or before every position in it.
            assertTrue(adapter.getPositionForSection(section) <= position);
            assertEquals(letter, adapter.getSectionName(position));
        }
        // Sorted by the shown infinitive, on both sides of the comparison.
        assertEquals(0, new Verb(90, "&aacute;brir", false).compareTo(new Verb(91, "abrir", false)));
    }

    @Test
    public void searchFiltersByAccentFreePrefixAndHidesTheTabsPastOneLetter() throws Exception {
        VerbListActivity list = list();
        SearchView search = (SearchView) menu(list).findItem(R.id.search).getActionView();
        // A one-letter query keeps the tabs. A longer one hides them, and the accent-free prefix
        // "oir" leaves only "oír".
        search.setQuery("o", false);
        assertEquals(View.VISIBLE, list.tabLayout.getVisibility());
        search.setQuery("oir", false);
        assertEquals(View.GONE, list.tabLayout.getVisibility());
        RecyclerView rows = verbList(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("oír", text(row(rows, 0), R.id.verb_list_text));
        search.setQuery("", false);
        // An empty query brings back the full verb list.
        assertEquals(VerbsSingleton.getInstance().getVerbsList().size(), rows.getAdapter().getItemCount());
    }

    @Test
    public void favoritesToggleFromTheRowAndTheDetailStarAndTheMenuShowsThem() throws Exception {
        VerbListActivity list = list();
        Menu menu = menu(list);
        View noFavs = list.findViewById(R.id.tv_no_favs);
        // The favorites item toggles. With no favorites, the empty message shows and the tabs
        // hide; a second press restores the tabs.
        list.onOptionsItemSelected(menu.findItem(R.id.favorites));
        assertEquals(View.VISIBLE, noFavs.getVisibility());
        assertEquals(View.GONE, list.tabLayout.getVisibility());
        list.onOptionsItemSelected(menu.findItem(R.id.favorites));
        assertEquals(View.VISIBLE, list.tabLayout.getVisibility());

        RecyclerView rows = verbList(list);
        // The star on row 0 (abrir) marks it as a favorite and shows the fav_on toast; the
        // favorites view then lists just that row.
        row(rows, 0).findViewById(R.id.img_favorite).performClick();
        long abrir = VerbsSingleton.getInstance().getVerbsList().get(0).getId();
        assertTrue(VerbsHelper.isFavorite(abrir));
        assertEquals(context.getString(R.string.fav_on), ShadowToast.getTextOfLatestToast());
        list.onOptionsItemSelected(menu.findItem(R.id.favorites));
        assertEquals(View.GONE, noFavs.getVisibility());
        assertEquals(1, rows.getAdapter().getItemCount());

        VerbDetailActivity detail = detail(abrir, "abrir");
        // Item 0 of the detail menu is the star: one press clears the favorite, a second sets it
        // again.
        detail.onOptionsItemSelected(menu(detail).getItem(0));
        assertFalse(VerbsHelper.isFavorite(abrir));
        detail.onOptionsItemSelected(menu(detail).getItem(0));
        assertTrue(VerbsHelper.isFavorite(abrir));
    }

    @Test
    public void detailDownloadsTheConjugationFromTheServerAndStoresIt() throws Exception {
        VerbListActivity list = list();
        // Verb 3 is not stored yet, so the detail screen fetches it from the stub server.
        VerbDetailActivity detail = detail(3, "tener");
        RecyclerView rows = detail.findViewById(R.id.rv_verbdetail);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(View.GONE, detail.findViewById(R.id.pb_loading).getVisibility());
        assertEquals("tener", text(row(rows, 0), R.id.rdh_header));
        // After the download, the verb is flagged as saved in memory and stored in the database,
        // and its list row shows the saved icon.
        assertTrue(VerbsHelper.findVerbById(3).isSaved());
        assertEquals("tener", stored(3).getVerb());
        RecyclerView verbs = verbList(list);
        int position = VerbsSingleton.getInstance().getVerbsList().indexOf(VerbsHelper.findVerbById(3));
        assertEquals(View.VISIBLE, row(verbs, position).findViewById(R.id.img_saved).getVisibility());
    }

    @Test
    public void detailReadsAStoredConjugationWithoutTheServer() throws Exception {
        list();
        store(STORED);
        // The server is stopped first, so the rows can only come from the database; they are there
        // right after setup, with no wait.
        server.stop(0);
        RecyclerView rows = detail(19, "hablar").findViewById(R.id.rv_verbdetail);
        // The stored sample gives 8 rows, the last being its single translation.
        assertEquals(8, rows.getAdapter().getItemCount());
        assertEquals("to speak", text(row(rows, 7), R.id.rdt_value));
    }

    @Test
    public void detailWithoutConnectionWarnsAndCloses() throws Exception {
        list();
        // With no active network, Utils.connectionAvailable returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VerbDetailActivity detail = detail(3, "tener");
        assertEquals(context.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailWithBadDataWarnsClosesAndLogsTheError() throws Exception {
        list();
        server.stop(0);
        // A replacement server on the same port answers "[]" to every path; the length 2 matches
        // the two bytes written.
        server = HttpServer.create(new InetSocketAddress("localhost", ConjugationServer.PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        VerbDetailActivity detail = detail(5, "poder");
        waitFor(detail::isFinishing);
        assertEquals(context.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        // The failure is reported as an analytics event starting with "verb_error", visible in the
        // log under that tag, and nothing is stored for verb 5.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("verb_error")));
        assertNull(stored(5));
    }

    @Test
    public void detailRowsFollowTheSynonymsAndTranslationsThereAre() {
        // Each case holds the JSON, then the texts expected from row 4 on. Rows 0 to 3 are the
        // verb header, its one form, the mode header and its one tense, so the full sample gives 3
        // + 5 = 8 rows, and dropping synonyms leaves 6.
        String[][] cases = {
                {STORED, "Sinónimos", "conversar", "Traducciones", "to speak"},
                {STORED.replace("\"synonyms\":[\"conversar\"],", ""), "Traducciones", "to speak"},
                {STORED.replace(",\"translations\":[\"to speak\"]", ""), "Sinónimos", "conversar"},
        };
        for (String[] expected : cases) {
            VerbDetailAdapter adapter = new VerbDetailAdapter(context, new Gson().fromJson(expected[0], Conjugation.class));
            String[] texts = texts(adapter);
            assertEquals(3 + expected.length, texts.length);
            assertEquals("hablar", texts[0]);
            assertEquals("Indicativo", texts[2]);
            assertEquals(java.util.Arrays.asList(expected).subList(1, expected.length), java.util.Arrays.asList(texts).subList(4, texts.length));
        }
    }

    private String[] texts(VerbDetailAdapter adapter) {
        FrameLayout parent = new FrameLayout(context);
        String[] texts = new String[adapter.getItemCount()];
        for (int position = 0; position < texts.length; position++) {
            // Each holder is created for its row's view type and bound, as a RecyclerView would
            // do. Header rows have rdh_header; the others are read from rdt_value.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            View header = holder.itemView.findViewById(R.id.rdh_header);
            texts[position] = text(holder.itemView, header != null ? R.id.rdh_header : R.id.rdt_value);
        }
        return texts;
    }

    @Test
    public void tappingATenseSpeaksItInTheAudioDialogUntilStopped() throws Exception {
        list();
        VerbDetailActivity detail = detail(3, "tener");
        RecyclerView rows = detail.findViewById(R.id.rv_verbdetail);
        waitFor(() -> rows.getAdapter() != null);
        // Tapping row 1, the infinitive row, opens the audio dialog and speaks that text. The stop
        // button closes the dialog.
        row(rows, 1).findViewById(R.id.rdt_relative).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("tener", ((TextView) dialog.findViewById(R.id.tv_conjugation)).getText().toString());
        assertEquals("tener", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        dialog.findViewById(R.id.audio_stop).performClick();
        assertFalse(dialog.isShowing());

        // Each bracketed note is left out of the speech, not the forms between them.
        store(STORED.replace("yo hablo<br>tú hablas", "yo hablo (reg.)<br>tú hablas (fam.)"));
        VerbDetailActivity stored = detail(19, "hablar");
        RecyclerView storedRows = stored.findViewById(R.id.rv_verbdetail);
        // Row 3 is the Presente tense. "(reg.)" and "(fam.)" are dropped, and the <br> is spoken
        // as ". ", giving "yo hablo . tú hablas ".
        row(storedRows, 3).findViewById(R.id.rdt_relative).performClick();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("yo hablo . tú hablas ", shadowOf(speech).getLastSpokenText());

        // An engine that fails to start is not taken for missing voice data.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(shadowOf(stored).getNextStartedActivity());
    }

    @Test
    public void settingsTurnOffTheAudioAndTheLocalCopiesAndOfferVoices() throws Exception {
        list();
        store(STORED);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesFragment fragment = (PreferencesFragment) settings.getFragmentManager().findFragmentById(R.id.preferences_fragment);
        // The writes are committed at once. Turning off local copies removes the stored
        // conjugation 19 and clears its saved flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.settings_save_locally_key), false)
                .putBoolean(context.getString(R.string.settings_text_to_speech_key), false).commit();
        assertNull(stored(19));
        assertFalse(VerbsHelper.findVerbById(19).isSaved());

        // With saving off, a downloaded verb stays unsaved; with audio off, the speaker icon is
        // INVISIBLE rather than gone.
        RecyclerView rows = detail(3, "tener").findViewById(R.id.rv_verbdetail);
        waitFor(() -> rows.getAdapter() != null);
        assertFalse(VerbsHelper.findVerbById(3).isSaved());
        assertEquals(View.INVISIBLE, row(rows, 1).findViewById(R.id.rdt_imgaudio).getVisibility());

        Preference voices = fragment.findPreference(context.getString(R.string.settings_download_voices_key));
        // The voices preference starts the platform's intent to install text-to-speech data.
        voices.getOnPreferenceClickListener().onPreferenceClick(voices);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void menuSharesShowsAboutOpensPrivacyAndAsksOnceToRate() throws Exception {
        // The count is seeded at 4 in the same file that showRateMe reads, so this list launch is
        // the fifth and shows the prompt.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("launches", 4).commit();
        VerbListActivity list = list();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.rate_me), shadowOf(rate).getMessage().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes on the prompt opens a page whose URL ends with the package name.
        assertTrue(shadowOf(list).getNextStartedActivity().getDataString().endsWith(context.getPackageName()));

        Menu menu = menu(list);
        list.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share starts a chooser, and the wrapped send intent's text includes the package name.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(context.getPackageName()));
        list.onOptionsItemSelected(menu.findItem(R.id.about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Versión"));
        list.onOptionsItemSelected(menu.findItem(R.id.privacy));
        // The privacy page is served from the stub server's host.
        assertEquals("http://localhost:8052/es/privacy", shadowOf(list).getNextStartedActivity().getDataString());

        // After a reset, a sixth launch shows no dialog at all, so the prompt appeared only once.
        ShadowAlertDialog.reset();
        list();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noAdsPurchaseStaysUnpaidWithAdsAndLogsToTheServer() throws Exception {
        VerbListActivity list = list();
        TextView banner = list.findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
        Menu menu = menu(list);
        list.onOptionsItemSelected(menu.findItem(R.id.noads));
        // Billing is unavailable here, so the purchase fails with a toast and the error is posted
        // to the server's log endpoint.
        assertEquals("Error BILLING_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        waitFor(() -> posts.toString().contains("POST /es/log") && posts.toString().contains("BILLING_UNAVAILABLE"));
        assertTrue(MyApplication.getInstance().showAds());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(menu.findItem(R.id.noads).isVisible());

        VerbDetailActivity detail = detail(3, "tener");
        // With ads still on, Back from the detail shows a dialog.
        detail.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Paid, as the store would answer after a purchase; set by this test alone.
        Purchase paid = new Purchase("{\"productId\":\"noads\",\"orderId\":\"GPA.1\"}", "");
        MyApplication.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(paid));
        assertFalse(MyApplication.getInstance().showAds());
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(menu.findItem(R.id.noads).isVisible());
    }

    @Test
    public void backOnTheListAsksBeforeExiting() throws Exception {
        VerbListActivity list = list();
        list.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.want_exit), shadowOf(ask).getMessage().toString());
        // No keeps the list open, while Yes on a second Back finishes it.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsTheDetailAndSettingsBesideTheList() throws Exception {
        VerbListActivity list = list(throughSplash(new Intent(context, SplashActivity.class)));
        assertTrue(MyApplication.twoPane);
        VerbDetailFragment shown = (VerbDetailFragment) list.getSupportFragmentManager().findFragmentById(R.id.verb_detail_container);
        RecyclerView rows = shown.getView().findViewById(R.id.rv_verbdetail);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals("tener", text(row(rows, 0), R.id.rdh_header));

        // In two-pane mode, a row tap swaps the detail fragment to that verb instead of starting
        // an activity.
        row(verbList(list), 0).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("abrir", list.getSupportFragmentManager().findFragmentById(R.id.verb_detail_container).getArguments().getString("item_inf"));

        // Settings open in the same container through the framework fragment manager, not the
        // support one.
        list.onOptionsItemSelected(menu(list).findItem(R.id.settings));
        ShadowLooper.idleMainLooper();
        assertTrue(list.getFragmentManager().findFragmentById(R.id.verb_detail_container) instanceof PreferencesFragment);
        // Back closes the settings pane without asking to exit.
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(list.getFragmentManager().findFragmentById(R.id.verb_detail_container));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After fifteen more seconds of looper time, a dialog is showing.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
