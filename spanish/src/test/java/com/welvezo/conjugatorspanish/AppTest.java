package com.welvezo.conjugatorspanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvezo.conjugatorspanish.activities.SplashActivity;
import com.welvezo.conjugatorspanish.activities.VerbDetailActivity;
import com.welvezo.conjugatorspanish.activities.VerbListActivity;
import com.welvezo.conjugatorspanish.singleton.VerbsSingleton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import stubserver.ConjugationServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        VerbsSingleton.getInstance().setAdapter(null);
        server = ConjugationServer.start(new File(".."));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, so background work (AsyncTask, Volley) can post back. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startGoesFromSplashToTheSortedVerbList() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertEquals("abrir", VerbsSingleton.getInstance().getVerbsList().get(0).getInfinitive());
    }

    @Test
    public void detailDownloadsTheConjugationFromTheServerAndStoresIt() throws Exception {
        VerbListActivity list = Robolectric.buildActivity(VerbListActivity.class).setup().get();
        waitFor(() -> VerbsSingleton.getInstance().getAdapter() != null);
        Intent intent = new Intent(list, VerbDetailActivity.class).putExtra("item_id", 3L).putExtra("item_inf", "tener");
        VerbDetailActivity detail = Robolectric.buildActivity(VerbDetailActivity.class, intent).setup().get();
        RecyclerView rows = detail.findViewById(R.id.rv_verbdetail);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(View.GONE, detail.findViewById(R.id.pb_loading).getVisibility());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        TextView title = rows.getChildAt(0).findViewById(R.id.rdh_header);
        assertEquals("tener", title.getText().toString());
        assertTrue(VerbsSingleton.getInstance().getVerbsList().stream().filter(v -> v.getId() == 3).findFirst().get().isSaved());
    }
}
