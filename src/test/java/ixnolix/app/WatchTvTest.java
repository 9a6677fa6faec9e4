/*
 * Robolectric tests that start the player screen and check what it plays, shows and stores. Setup
 * swaps the shared HTTP client for one whose interceptor records every request URL made through it
 * into played. start() builds the screen, watches the bitrate text to log status lines and note
 * the spinner, then runs the looper until a URL is requested or another activity has been started.
 * Each test seeds files with FileStorage, calls start(), and checks views, stored files, intents
 * or the recorded URLs; two tests call VideoUrlResolver and FavouritesMerger directly.
 */
package ixnolix.app;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ixnolix.app.common.App;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.VideoUrlResolver;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen as a registered device starts it: the channel list from the back-end stand-in
 * or the stored copy, the stored channel and sort, favourites, the stream on the player stand-in,
 * the info bar, video-site links, and the retries on a stream that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTvTest extends HostTest {
    /** Every URL the player stand-in opens, in order. */
    private final List<String> played = new CopyOnWriteArrayList<>();
    /** Every text the status line shows, in order. */
    private final List<String> status = new CopyOnWriteArrayList<>();
    /**
     * Latched to true by the bitrate watcher whenever the spinner is visible at a status change;
     * it is never reset within a test.
     */
    private boolean spinnerShown;
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity screen;

    private final OkHttpClient plainClient = App.defaultClient;

    @Before
    public void registeredDevice() {
        // The interceptor records the URL and passes the request on unchanged, so streams still
        // load.
        App.defaultClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            played.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }).build();
        FileStorage.writeFile("myUzer", "40417");
        FileStorage.writeFile("secret", "k9x2m7");
        FileStorage.writeFile("privateList", "1");
    }

    @After
    public void plainClient() {
        App.defaultClient = plainClient;
    }

    /** Starts the player screen (closing the one before) and runs it until it played or sent the user elsewhere. */
    private void start() throws Exception {
        if (controller != null) {
            // Tears down the previous screen so its posted callbacks and player stop adding to
            // played and status.
            controller.pause().stop().destroy();
        }
        // Cleared so each start's assertions see only the requests and texts of that start.
        played.clear();
        status.clear();
        controller = Robolectric.buildActivity(FullscreenActivity.class).create();
        screen = controller.get();
        ((TextView) screen.findViewById(R.id.bitrateValue)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                status.add(s.toString());
                spinnerShown |= visibility(R.id.loadingSpinner) == View.VISIBLE;
            }
        });
        controller.start().postCreate(null).resume().visible();
        // A step of 0 runs due tasks without moving the clock; peek does not consume the started
        // intent, so a test can still take it afterwards.
        until(0, () -> !played.isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Runs the main looper, moving its clock on by stepMs each round, until the condition holds (10 s at most). */
    private static void until(long stepMs, BooleanSupplier condition) throws Exception {
        // The 20 ms real sleep gives background threads time to finish between rounds, and the
        // assertion fails the test once 10 s of wall time have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole stream as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void serverListPlaysTheFirstChannelWithItsInfoBar() throws Exception {
        FileStorage.writeFile("chListUpdate", "1");
        start();
        until(0, () -> text(R.id.bitrateValue).equals("1280x720") && !text(R.id.channelEPG1).isEmpty());
        assertEquals(List.of("https://streams.media-host.example/live/news1/index.m3u8"), played);
        // Connecting is the second to last text, so the resolution shown last came straight after
        // it.
        assertEquals("Connecting...", status.get(status.size() - 2));
        // the server's list is kept as the stored copy and the update flag is done
        assertEquals(12, new JSONArray(FileStorage.readFile("chData")).length());
        assertFalse(FileStorage.fileExists("chListUpdate"));

        assertEquals(View.VISIBLE, visibility(R.id.infoBar));
        assertEquals("1", text(R.id.channelNumber));
        assertEquals("News One", text(R.id.channelName));
        JSONObject epg = new JSONObject(get("https://guide.example/common/scripts/get_epg_single.php?channel=101"));
        long start1 = epg.getLong("start1"), start2 = epg.getLong("start2"), stop2 = epg.getLong("stop2");
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        assertEquals(epg.getString("epg1"), text(R.id.channelEPG1));
        assertEquals(epg.getString("epg2"), text(R.id.channelEPG2));
        assertEquals(hhmm.format(new Date(start1 * 1000)) + " - " + hhmm.format(new Date(start2 * 1000)), text(R.id.channelTime1));
        assertEquals(hhmm.format(new Date(start2 * 1000)) + " - " + hhmm.format(new Date(stop2 * 1000)), text(R.id.channelTime2));
        // substring(1) drops the leading sign character before parsing the minutes.
        long left = Long.parseLong(text(R.id.channelLeft1).substring(1));
        // Minutes until start2, rounded up, with a tolerance of 1 for a minute rolling over during
        // the test; for example, 125 s left gives ceil(2.08) = 3.
        assertEquals(Math.ceil((start2 - System.currentTimeMillis() / 1000.0) / 60), left, 1);
        assertEquals("+" + (stop2 - start2) / 60, text(R.id.channelLeft2));
        long length = (start2 - start1) / 60;
        // Progress is the elapsed share of the current programme; for example, length 60 and left
        // 15 give round(45 / 60 * 100) = 75.
        assertEquals(Math.round((length - left) / (float) length * 100), ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());

        // the bar hides 4 s after the stream went ready
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.infoBar));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, visibility(R.id.infoBar));
        // the logo, which Picasso hands over in batches 200 ms apart
        until(50, () -> ((ImageView) screen.findViewById(R.id.chPicon)).getDrawable() != null);
    }

    @Test
    public void storedListResumesTheLastChannelWithFavouritesAndSort() throws Exception {
        FileStorage.writeFile("chListUpdate", "1");
        start();
        JSONArray stored = new JSONArray(FileStorage.readFile("chData"));
        // One entry of the stored list becomes the only stored favourite.
        FileStorage.writeFile("favList", new JSONArray().put(stored.getJSONObject(2)).toString());
        FileStorage.writeFile("currentChannel", "12");
        // the back end keeps no list for this account, so what plays comes from the stored copy
        FileStorage.writeFile("myUzer", "50001");

        // 12 is past the 11 channels: the first favourite, behind the group the merge added
        start();
        // Only one request is recorded, so the stored copy was read without another list fetch
        // going through this client.
        assertEquals(List.of("https://streams.media-host.example/live/news2/index.m3u8"), played);
        assertEquals("News Two", text(R.id.channelName));
        assertEquals("1", text(R.id.channelNumber));
        assertEquals(View.VISIBLE, visibility(R.id.channelNmFav));

        // sorted Z to A, the YouTube clip comes last; its link is resolved to its tallest variant
        FileStorage.writeFile("chSortType", "2");
        // With sort type 2 stored, the restart orders the channels Z to A.
        start();
        assertEquals("Demo Clip", text(R.id.channelName));
        assertEquals("12", text(R.id.channelNumber));
        // Only the first request is checked, because playback can make further requests after it.
        assertEquals("https://www.youtube.com/hls/demoClip001/720.m3u8", played.get(0));
        until(0, () -> text(R.id.bitrateValue).equals("Live"));
    }

    @Test
    public void storedCopyRescuesAFailingServerAndNoListScreenWithoutIt() throws Exception {
        FileStorage.writeFile("chListUpdate", "1");
        start();
        // Dropping privateList and switching to the account without a list makes this start fall
        // back to the stored copy.
        FileStorage.deleteFile("privateList");
        FileStorage.writeFile("myUzer", "50001");
        start();
        assertEquals("News One", text(R.id.channelName));
        assertEquals(List.of("https://streams.media-host.example/live/news1/index.m3u8"), played);

        // With no stored copy either, the screen has no list to play.
        FileStorage.deleteFile("chData");
        // the placeholder keeps its own index, whatever channel was watched last
        FileStorage.writeFile("currentChannel", "3");
        start();
        // getNextStartedActivity consumes the intent that start() only peeked at.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoListActivity.class.getName(), next.getComponent().getClassName());
        until(0, () -> text(R.id.channelName).equals("Check your playlist!"));
    }

    @Test
    public void vkChannelGoesToTheExternalPlayerWithItsResolvedStream() throws Exception {
        FileStorage.writeFile("chListUpdate", "1");
        FileStorage.writeFile("currentChannel", "11");
        start();
        assertEquals("Travel Clip", text(R.id.channelName));
        // A long press on the play key sends the current channel to an external player.
        screen.onKeyLongPress(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://streams.media-host.example/vod/vkclip-720.mp4", view.getDataString());
        assertEquals("Harbour walk / Travel Club", view.getStringExtra("title"));
    }

    @Test
    public void vkLinksWithNoPlayableVideoGiveTheNotFoundPlaceholder() {
        // Every failure returns the same message and URL pair.
        String[] notFound = {"Video not found!", "http://vk_fail.mp4"};
        // an error reply to a link that names no video, a restricted video without files, an owner group that is gone
        assertArrayEquals(notFound, VideoUrlResolver.resolveVkVideo("https://vk.com/videos-5550001"));
        assertArrayEquals(notFound, VideoUrlResolver.resolveVkVideo("https://vk.com/video-5550001_456239021"));
        assertArrayEquals(notFound, VideoUrlResolver.resolveVkVideo("https://vk.com/video-5550002_456239022"));
    }

    @Test
    public void favouritesMergedIntoAListWithoutGroupsKeepEveryChannel() throws Exception {
        JSONArray channels = new JSONArray().put(new JSONObject().put("chName", "One")).put(new JSONObject().put("chName", "Two"));
        // Trace: [One, Two] becomes [groups, One, Two, favourite copy of Two]; the new group entry
        // named Favourites has pos 2, and the copy at index 3 has pos 3.
        FavouritesMerger.mergeFavourites(channels, new JSONArray().put(new JSONObject().put("chName", "Two")));
        assertEquals(4, channels.length());
        assertEquals("Favourites", channels.getJSONArray(0).getJSONObject(1).getString("name"));
        assertEquals(2, channels.getJSONArray(0).getJSONObject(1).getInt("pos"));
        assertEquals("One", channels.getJSONObject(1).getString("chName"));
        assertEquals(3, channels.getJSONObject(3).getInt("pos"));
    }

    @Test
    public void failingStreamIsRetriedThreeTimesThenGivenUp() throws Exception {
        FileStorage.writeFile("chListUpdate", "1");
        // Channel 8's stream does not play, which starts the retry path.
        FileStorage.writeFile("currentChannel", "8");
        start();
        assertEquals("Sport Extra", text(R.id.channelName));
        // Back hides the info bar, so the retries show the spinner
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, visibility(R.id.infoBar));
        // Steps of 50 ms move the clock so that each retry delay comes due.
        until(50, () -> status.contains("Connect failed!"));
        // Four requests: the first attempt plus three retries, all to the same URL.
        assertEquals(Collections.nCopies(4, "https://streams.media-host.example/live/offline/index.m3u8"), played);
        // Leaves only the retry and failure texts, dropping the connecting and resolution lines
        // between them.
        status.removeIf(s -> !s.startsWith("Retrying") && !s.startsWith("Connect failed"));
        assertEquals(List.of("Retrying 1..", "Retrying 2..", "Retrying 3..", "Connect failed!"), status);
        assertTrue(spinnerShown);
        // After giving up, the info bar is shown again and the spinner is hidden.
        assertEquals(View.VISIBLE, visibility(R.id.infoBar));
        assertEquals(View.GONE, visibility(R.id.loadingSpinner));
    }
}
