/*
 * A Robolectric test that runs the app's startup in the same process. The local conjugation server
 * is started before the splash and stopped in the finally block, so its port is freed even when a
 * step throws. Robolectric only records the intent that the splash starts, so the test reads that
 * intent and builds the activity it names by hand. It then lays out and draws that activity's
 * window at a fixed 480 by 800 pixels.
 */
package com.welvezo.conjugatorspanish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvezo.conjugatorspanish.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ConjugationServer;

/**
 * Starts the app as Android does (MyApplication, then the launcher SplashActivity) with the server
 * replacement running, follows the splash into the screen it opens, prints that screen's visible
 * texts and writes a PNG of it to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The server reads projectRoot plus spanish/src/main/res/values/arrays.xml, so ".." only
        // works when the working directory is a module folder beside spanish.
        HttpServer server = ConjugationServer.start(new File(".."));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still returns it.
            AppTest.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            View root = screen.getWindow().getDecorView();
            // EXACTLY forces the same 480 by 800 size as the bitmap, so the drawn window fills the
            // image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect; target/ must already
                // exist or FileOutputStream throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + new File("target/screen.png").getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Depth-first, in child order: a view that is not VISIBLE is skipped together with its whole
     * subtree, and subclasses of TextView such as Button print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
