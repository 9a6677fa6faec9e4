/*
 * The test writes a channel list into storage and serves the first channel's stream from an
 * in-process HTTP server. It then starts FullscreenActivity and pumps the main looper until the
 * status view shows the video format. It checks the channel name and that only the first channel's
 * playlist was requested. Uncaught exceptions from any thread, including player threads, are
 * collected and must be empty.
 */
package ixnolix.app;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the player screen on the channel list a registered device keeps (chData, privateList and
 * no pending chListUpdate), so no back end is asked; the first channel's stream is served here.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest extends HostTest {
    /**
     * Stopped in tearDown, so the port is released even when an assertion fails.
     */
    private HttpServer streams;

    @After
    public void tearDown() {
        if (streams != null) {
            streams.stop(0);
        }
    }

    @Test
    public void storedChannelListLoadsAndFirstChannelGoesToThePlayer() throws Exception {
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; base reads it back for the channel URLs.
        streams = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each requested path is recorded; every request gets a master playlist with one 1280x720
        // variant.
        streams.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nvideo.m3u8\n"
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the body's byte count for the response to complete.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        streams.start();
        String base = "http://127.0.0.1:" + streams.getAddress().getPort();

        // an account the back-end stand-in does not keep a playlist for, so the stored list counts
        // whether or not that stand-in is up
        FileStorage.writeFile("myUzer", "50001");
        FileStorage.writeFile("secret", "s3cr3t");
        // privateList set and no chListUpdate file: the list is taken from chData as written.
        FileStorage.writeFile("privateList", "1");
        // chData is an array whose first element lists the groups and whose remaining elements are
        // channels; both channel URLs point at the local server.
        FileStorage.writeFile("chData", "[[{\"name\":\"News\",\"pos\":\"0\"}],"
                + "{\"chName\":\"First News\",\"chNr\":\"101\",\"chUrl\":\"" + base + "/first/index.m3u8\",\"pos\":\"1\",\"gr\":\"News\",\"par\":\"\"},"
                + "{\"chName\":\"Second News\",\"chNr\":\"102\",\"chUrl\":\"" + base + "/second/index.m3u8\",\"pos\":\"2\",\"gr\":\"News\",\"par\":\"\"}]");

        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // The previous handler is saved, because the replacement is process-wide; it is restored
        // in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
            TextView name = activity.findViewById(R.id.channelName);
            TextView status = activity.findViewById(R.id.bitrateValue);
            // The main looper is idled in steps with short sleeps, so background loading can
            // progress, until the format appears or 10 s pass.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !"1280x720".contentEquals(status.getText()); ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("First News", name.getText().toString());
            // Exactly one request: by this point neither the second channel nor the variant
            // video.m3u8 has been fetched.
            assertEquals(List.of("/first/index.m3u8"), requested);
            // the player went ready on that stream: its video format is shown
            assertEquals("1280x720", status.getText().toString());
            // The message lists any collected throwables.
            assertTrue(failures.toString(), failures.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
