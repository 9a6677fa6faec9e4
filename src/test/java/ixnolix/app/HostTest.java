package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.squareup.picasso.Picasso;

import ixnolix.app.common.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to the test: the back-end stand-in up,
 * started activities brought up, one process per App (Picasso's singleton and App's static list
 * dropped after a test).
 */
public abstract class HostTest {
    /**
     * Runs once per test class, before any test in it starts an activity.
     */
    @BeforeClass
    public static void backendUp() throws Exception {
        backend.BackendServer.start();
    }

    @After
    public void processEnds() throws Exception {
        // Picasso keeps its instance in this private static field. Clearing it makes the next test
        // build a fresh one, as a new process would.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // refreshIntervals is static, so without this its entries would carry into the next test.
        App.refreshIntervals.clear();
    }

    /** Runs the main looper for about ms milliseconds, starting each activity that is started. */
    public static Activity follow(Activity front, long ms) throws Exception {
        // Bounded by wall-clock time, not looper time. The 20 ms sleep gives work on other threads
        // time to post back before the next idle.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component names no class to build, so it is skipped and front
            // stays.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(20);
        }
        return front;
    }

    public static void png(Activity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A view that has not been laid out has a width or height of 0, which createBitmap
        // rejects. The result is kept at 1x1 or larger.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
