package ixnolix.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, as the host, starts the launcher as Android would, lets the screens
 * settle, prints which screen is in front and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartExample extends HostTest {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Follows started screens for 8 s of wall-clock time. The front is the last one started.
        Activity front = follow(Robolectric.buildActivity(AccessActivity.class, launch).setup().get(), 8000);
        System.out.println("In front: " + front.getClass().getName());
        // The landscape size in @Config gives the decor a real size to draw.
        png(front, "target/start.png");
    }
}
