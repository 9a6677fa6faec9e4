package ixnolix.app;

import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ixnolix.app.common.FileStorage;

import static ixnolix.app.GuideTest.field;
import static ixnolix.app.GuideTest.key;
import static ixnolix.app.GuideTest.row;
import static ixnolix.app.GuideTest.start;
import static ixnolix.app.GuideTest.text;
import static ixnolix.app.GuideTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Catch-up from the archive, time shift and timers on the server playlist's channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ArchiveTest extends HostTest {
    private static final String NEWS_ONE = "https://streams.media-host.example/live/news1/index.m3u8";

    /**
     * String.valueOf gives "null" while the field is unset.
     */
    private static String uri(FullscreenActivity a) {
        return String.valueOf(field(a, "streamUri"));
    }

    /** Seconds from start to the utc the stream is asked from. */
    private static long offset(FullscreenActivity a, long start) {
        // Takes the digits of the utc parameter, e.g. utc=1000090 with start 1000000 gives 90; a
        // uri without utc makes parseLong throw.
        return Long.parseLong(uri(a).replaceAll(".*[?&]utc=(\\d+).*", "$1")) - start;
    }

    private static boolean playing(FullscreenActivity a) {
        return ((SimpleExoPlayer) field(a, "player")).getPlayWhenReady();
    }

    /** Moves Android's clock on by a second, as the archive's delayed steps wait. */
    private static void second() throws Exception {
        // Advances the looper clock and runs the tasks falling due in that second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void live() throws Exception {
        // Resets the static arcState so the next test starts live.
        GuideTest.newProcess();
    }

    @Test
    public void pastProgrammeFromTheArchiveListPlaysStepsPausesAndGoesBackToLive() throws Exception {
        FullscreenActivity a = start();
        key(a, KeyEvent.KEYCODE_G);
        ListView epg = a.findViewById(R.id.arcList);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        // yesterday's list (get_epg_archive); its first programme is chosen
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        // After the day change the first row is selected.
        waitFor(() -> a.findViewById(R.id.arcDate).isShown() && epg.getSelectedItemPosition() == 0);
        JSONObject programme = new JSONObject(epg.getSelectedItem().toString());
        JSONObject next = new JSONObject(epg.getAdapter().getItem(1).toString());
        long start = programme.getLong("start");
        String times = DateFormat.format("HH:mm", start * 1000) + " - " + DateFormat.format("HH:mm", programme.getLong("stop") * 1000);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The format shows only once the player is ready on the archive stream.
        waitFor(() -> "1280x720".contentEquals(text(a, R.id.bitrateValue)));
        assertTrue(uri(a), uri(a).startsWith(NEWS_ONE + "?utc="));
        assertTrue(uri(a).contains("&lutc="));
        // Up to 4 s of slack for the time between the key and this check.
        assertTrue(offset(a, start) >= 0 && offset(a, start) < 5);
        // the archive bar: the programme, its times and the minutes left of it
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoBar).getVisibility());
        assertEquals("News One", text(a, R.id.channelName));
        assertEquals(programme.getString("epg"), text(a, R.id.channelEPG1));
        assertEquals(times, text(a, R.id.channelTime1));
        assertEquals("", text(a, R.id.channelEPG2));
        assertTrue(text(a, R.id.channelLeft1).startsWith("+"));

        // right and F step on 60 s and 300 s, left back 60 s, each a second later
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        second();
        long right = offset(a, start);
        // The 60 s step plus the second moved, with slack: 61 to 69.
        assertTrue(String.valueOf(right), right >= 61 && right < 70);
        key(a, KeyEvent.KEYCODE_F);
        second();
        // 300 s plus the second moved: 301 to 309 past the earlier offset.
        assertTrue(offset(a, start) - right >= 301 && offset(a, start) - right < 310);
        long forward = offset(a, start);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        second();
        // 60 s back, less the second that passed: 55 to 60.
        assertTrue(forward - offset(a, start) >= 55 && forward - offset(a, start) <= 60);

        // pause and resume
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing(a));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing(a));

        // played to its end, the bar moves on to the next programme
        for (int i = 0; i < 1800 && (int) field(a, "archiveResetValue") < programme.getLong("stop") - start; i++) {
            second();
        }
        // archiveTime then holds the next programme's start.
        waitFor(() -> field(a, "archiveTime").equals(next.optLong("start")));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(next.getString("epg"), text(a, R.id.channelEPG1));

        // Back hides the bar, then returns to live
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.findViewById(R.id.infoBar).getVisibility());
        key(a, KeyEvent.KEYCODE_BACK);
        // The second Back leaves catch-up for the plain live uri.
        waitFor(() -> uri(a).equals(NEWS_ONE));
        waitFor(() -> !text(a, R.id.channelEPG2).isEmpty());

        // World Report's archive (by the channel data's rule) with its programme from the XMLTV guide
        key(a, KeyEvent.KEYCODE_3);
        // Gives the number key's delayed switch 1.5 s of Android time.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> "World Report".equals(text(a, R.id.channelName)));
        key(a, KeyEvent.KEYCODE_G);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        // Up from the programme on air selects one that has already started.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        JSONObject past = new JSONObject(epg.getSelectedItem().toString());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(uri(a), uri(a).startsWith("https://streams.media-host.example/live/world/index.m3u8?utc="));
        assertTrue(offset(a, past.getLong("start")) >= 0 && offset(a, past.getLong("start")) < 5);
        assertEquals(past.getString("epg"), text(a, R.id.channelEPG1));
        assertEquals("", text(a, R.id.channelEPG2));
    }

    @Test
    public void archiveAccessByChArcOrRuleGatesTimeShiftAndTheEpgList() throws Exception {
        FullscreenActivity a = start();
        String now = text(a, R.id.channelEPG1);
        // Taken before the pause, so the utc is at or just after it.
        long before = System.currentTimeMillis() / 1000;
        // News One: catch-up from the programme on air, at the live point, paused
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(uri(a), uri(a).startsWith(NEWS_ONE + "?utc="));
        assertTrue(offset(a, before) >= 0 && offset(a, before) < 5);
        assertFalse(playing(a));
        assertEquals(now, text(a, R.id.channelEPG1));
        assertEquals("", text(a, R.id.channelEPG2));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing(a));
        // forward from the live point: the live stream again, a second later
        key(a, KeyEvent.KEYCODE_F);
        // Forward from the live point switches straight back to the live uri; the player readies a
        // second later.
        assertEquals(NEWS_ONE, uri(a));
        second();
        waitFor(() -> "1280x720".contentEquals(text(a, R.id.bitrateValue)));
        // Stop leaves catch-up
        key(a, KeyEvent.KEYCODE_MEDIA_STOP);
        waitFor(() -> !text(a, R.id.channelEPG2).isEmpty());

        // the channel list marks News One (chArc), News Two and World Report (rules)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = a.findViewById(R.id.chanList);
        waitFor(() -> channels.isShown() && channels.getChildCount() > 3);
        for (int i = 0; i < 4; i++) {
            // Rows 0 to 2 carry the archive mark; row 3 does not.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, row(channels, i).findViewById(R.id.eachArcItem).getVisibility());
        }
        // Movie Club has neither: its EPG list from the channel list offers no archive, and
        // pausing it live only pauses
        for (int i = 0; i < 3; i++) {
            // Three steps down reach Movie Club at row 3.
            key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(a, KeyEvent.KEYCODE_G);
        ListView epg = a.findViewById(R.id.arcList);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        assertEquals("Movie Club EPG", text(a, R.id.arcChanName));
        assertEquals(View.GONE, a.findViewById(R.id.dayDownButton).getVisibility());
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, epg.getSelectedView().findViewById(R.id.eachArcRewind).getVisibility());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Choosing a row without archive leaves the stream as it was.
        assertEquals(NEWS_ONE, uri(a));
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_4);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> "Movie Club".equals(text(a, R.id.channelName)) && "1280x720".contentEquals(text(a, R.id.bitrateValue)));
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Pausing without archive keeps the live uri, with no utc.
        assertEquals("https://streams.media-host.example/live/movies/index.m3u8", uri(a));
        assertFalse(playing(a));
    }

    @Test
    public void timerOnAComingProgrammeIsMarkedStoppedAndSwitchesChannelAtItsStart() throws Exception {
        FullscreenActivity a = start();
        // World Report's EPG from the channel list
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = a.findViewById(R.id.chanList);
        waitFor(() -> channels.isShown() && channels.getChildCount() > 2);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_G);
        ListView epg = a.findViewById(R.id.arcList);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        // The row after the one on air, which is selected when the list opens.
        int next = epg.getSelectedItemPosition() + 1;
        // on the programme on air the red key sets no timer; on the next one it does
        key(a, KeyEvent.KEYCODE_PROG_RED);
        // The programme on air writes no file at all.
        assertFalse(FileStorage.fileExists("allTimers"));
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        String start = new JSONObject(epg.getSelectedItem().toString()).getString("start");
        key(a, KeyEvent.KEYCODE_PROG_RED);
        // allTimers maps a channel key to the start strings of its timers.
        assertEquals("{\"3\":[\"" + start + "\"]}", FileStorage.readFile("allTimers"));
        assertEquals(View.VISIBLE, row(epg, next).findViewById(R.id.eachTimerItem).getVisibility());

        // the channel list and the reopened EPG list show the mark
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, row(channels, 2).findViewById(R.id.eachTimerItem).getVisibility());
        assertEquals(View.GONE, row(channels, 1).findViewById(R.id.eachTimerItem).getVisibility());
        key(a, KeyEvent.KEYCODE_G);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        assertEquals(View.VISIBLE, row(epg, next).findViewById(R.id.eachTimerItem).getVisibility());
        // stop timer
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(a.getString(R.string.stop_timer), text(a, R.id.timerButtonText));
        key(a, KeyEvent.KEYCODE_PROG_RED);
        // Stopping leaves the key with an empty array.
        assertEquals("{\"3\":[]}", FileStorage.readFile("allTimers"));
        assertEquals(View.GONE, row(epg, next).findViewById(R.id.eachTimerItem).getVisibility());
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_BACK);

        // the clock task, during catch-up: a timer whose programme starts now switches to its
        // channel, live; past timers and empty entries are dropped
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Pause then play puts the screen in catch-up before the timers are set.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        long now = System.currentTimeMillis() / 1000;
        JSONObject timers = (JSONObject) field(a, "timers");
        // Written into the screen's own field: one starting in 2 s, one a minute past.
        timers.put("2", new JSONArray().put(String.valueOf(now + 2)));
        timers.put("5", new JSONArray().put(String.valueOf(now - 60)));
        // Each pass moves Android time a second; real time is capped at 8 s.
        for (long end = System.currentTimeMillis() + 8000; !"News Two".equals(text(a, R.id.channelName))
                || !"{}".equals(FileStorage.readFile("allTimers")); Thread.sleep(200)) {
            assertTrue(text(a, R.id.channelName) + FileStorage.readFile("allTimers"), System.currentTimeMillis() < end);
            second();
        }
        assertEquals("https://streams.media-host.example/live/news2/index.m3u8", uri(a));

        // a restart reads the stored timers back: the row keeps its mark
        FileStorage.writeFile("allTimers", "{\"3\":[\"" + start + "\"]}");
        FullscreenActivity b = start();
        key(b, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView list = b.findViewById(R.id.chanList);
        waitFor(() -> list.isShown() && list.getChildCount() > 2);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.eachTimerItem).getVisibility());
    }
}
