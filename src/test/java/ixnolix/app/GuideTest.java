package ixnolix.app;

import android.app.Activity;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.common.FileStorage;
import ixnolix.app.epg.LocalEpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The programme guide of a registered device's server playlist: the server's now/next, schedule
 * and archive days, and the stand-in's XMLTV file, which covers World Report and Movie Club.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class GuideTest extends HostTest {

    /** Starts the player screen as a registered device does, its list loaded from the server. */
    static FullscreenActivity start() throws Exception {
        // The stand-in's programmes change on quarter hours; start clear of one, so that screens
        // loaded seconds apart show the same programme.
        while (System.currentTimeMillis() / 1000 % 900 > 870) {
            Thread.sleep(500);
        }
        // Android's clock (DateUtils.isToday) is the app's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Cleared before the screen is built, so state from an earlier test does not carry in.
        newProcess();
        FileStorage.writeFile("myUzer", "40417");
        FileStorage.writeFile("secret", "k9x2m7");
        FileStorage.writeFile("privateList", "1");
        // Forces the list to come from the server instead of storage.
        FileStorage.writeFile("chListUpdate", "1");
        FullscreenActivity a = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // The programme on air shows once the guide has answered.
        waitFor(() -> !text(a, R.id.channelEPG1).isEmpty());
        return a;
    }

    /** The screen's static archive state as a new process has it. */
    static void newProcess() throws Exception {
        Field arcState = FullscreenActivity.class.getDeclaredField("arcState");
        arcState.setAccessible(true);
        // Static, so it keeps its value from one test to the next.
        arcState.setInt(null, 0);
    }

    static Object field(FullscreenActivity a, String name) {
        try {
            Field f = FullscreenActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test instead of yielding null.
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls for 10 s of real time, running due main-looper tasks between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A key pressed and released on the remote. */
    static void key(FullscreenActivity a, int code) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs what the key events posted.
        ShadowLooper.idleMainLooper();
    }

    static String text(FullscreenActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // Children count from the first visible row; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String yesterday() {
        // 86400000 ms is one day, in the format the day header uses.
        return DateFormat.format("EEE MM/dd", System.currentTimeMillis() - 86400000L).toString();
    }

    @Test
    public void serverGuideFeedsInfoBarChannelListAndEpgListByDay() throws Exception {
        FullscreenActivity a = start();
        // News One: now and next (get_epg_single)
        String now = text(a, R.id.channelEPG1);
        String times = text(a, R.id.channelTime1);
        assertFalse(text(a, R.id.channelEPG2).isEmpty());
        assertTrue(times, times.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // the channel list: every row's now (get_epg_multi)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = a.findViewById(R.id.chanList);
        // More than 8 children, so rows 0 to 8 exist.
        waitFor(() -> channels.isShown() && channels.getChildCount() > 8);
        assertEquals(now, text(row(channels, 0), R.id.eachMenuEPG));
        for (int i = 1; i < 9; i++) {
            assertFalse(text(row(channels, i), R.id.eachMenuEPG).isEmpty());
        }

        // its EPG list (get_epg_schedule): today's times, the programme on air highlighted,
        // the archive mark on what has started
        key(a, KeyEvent.KEYCODE_G);
        ListView epg = a.findViewById(R.id.arcList);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        assertEquals(now, text(epg.getSelectedView(), R.id.eachArcEPG));
        assertEquals(times, text(epg.getSelectedView(), R.id.eachArcTime));
        Adapter rows = epg.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            boolean started = ((JSONObject) rows.getItem(i)).getLong("start") <= System.currentTimeMillis() / 1000;
            View row = rows.getView(i, null, epg);
            // Only the selected row, the one on air, uses epgSelected.
            assertEquals(a.getColor(i == epg.getSelectedItemPosition() ? R.color.epgSelected : R.color.epgYellow),
                    ((TextView) row.findViewById(R.id.eachArcEPG)).getCurrentTextColor());
            assertEquals(started ? View.VISIBLE : View.GONE, row.findViewById(R.id.eachArcRewind).getVisibility());
        }

        // previous day (get_epg_archive): the date over the list and on each row
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        waitFor(() -> a.findViewById(R.id.arcDate).isShown());
        assertEquals(yesterday(), text(a, R.id.arcDate));
        // Yesterday's rows start at its midnight.
        waitFor(() -> epg.getChildCount() > 0 && text(row(epg, 0), R.id.eachArcTime).startsWith(yesterday() + " 00:00"));
        // next day: back to today; no day after today
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // The second press does nothing: there is no day after today.
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        waitFor(() -> epg.getSelectedView() != null && times.equals(text(epg.getSelectedView(), R.id.eachArcTime)));
        assertFalse(a.findViewById(R.id.arcDate).isShown());
        assertEquals(now, text(epg.getSelectedView(), R.id.eachArcEPG));

        // back in the channel list, News One plays on; the info view shows the programme's description
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(channels.isShown());
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_I);
        assertEquals(View.VISIBLE, a.findViewById(R.id.channelInfo).getVisibility());
        assertEquals(now, text(a, R.id.channelInfoTitle));
        assertFalse(text(a, R.id.channelInfoDesc).isEmpty());
    }

    @Test
    public void xmltvGuideServesItsChannelsInPlaceOfTheServer() throws Exception {
        FullscreenActivity a = start();
        // the stand-in's XMLTV file covers World Report and Movie Club; the server is asked for the rest
        assertEquals("[\"103\",\"201\"]", LocalEpg.schedules.names().toString());
        // the file's programme without a time is skipped, the rest of World Report's day is kept
        String worldReport = LocalEpg.schedules.optJSONArray("103").toString();
        assertFalse(worldReport.contains("To be announced"));
        assertTrue(worldReport.contains("Sports Round-up"));
        // Only channels the XMLTV file lacks are asked of the server; every entry ends in "&".
        assertEquals("list[]=101&list[]=102&list[]=202&list[]=203&list[]=301&list[]=302&list[]=303&",
                ((JSONObject) field(a, "epgRequest")).getString("urlParameters"));

        // the channel list: World Report's now
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = a.findViewById(R.id.chanList);
        waitFor(() -> channels.isShown() && channels.getChildCount() > 3);
        String now = text(row(channels, 2), R.id.eachMenuEPG);
        assertFalse(now.isEmpty());

        // its EPG list: the XMLTV file's days from a midnight no later than yesterday's (the
        // stand-in's day before its start), the programme on air highlighted, archive marks by
        // the channel data's rule; no day is fetched
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_G);
        ListView epg = a.findViewById(R.id.arcList);
        waitFor(() -> epg.isShown() && epg.getSelectedView() != null);
        assertEquals("World Report EPG", text(a, R.id.arcChanName));
        View current = epg.getSelectedView();
        assertEquals(now, text(current, R.id.eachArcEPG));
        assertEquals(a.getColor(R.color.epgSelected), ((TextView) current.findViewById(R.id.eachArcEPG)).getCurrentTextColor());
        assertEquals(View.VISIBLE, current.findViewById(R.id.eachArcRewind).getVisibility());
        long first = ((JSONObject) epg.getAdapter().getItem(0)).optLong("start");
        assertEquals("00:00", DateFormat.format("HH:mm", first * 1000).toString());
        // The list starts at a midnight at least one day back.
        assertTrue(first <= System.currentTimeMillis() / 1000 - 86400);
        Adapter rows = epg.getAdapter();
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        // Half a second lets any day fetch start; the same adapter afterwards means none replaced
        // the list.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertSame(rows, epg.getAdapter());
        assertFalse(a.findViewById(R.id.arcDate).isShown());

        // chosen in the list, World Report plays with its now and next from the XMLTV file
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> "World Report".equals(text(a, R.id.channelName)) && now.equals(text(a, R.id.channelEPG1)));
        assertFalse(text(a, R.id.channelEPG2).isEmpty());
    }

    @Test
    public void channelRowWithAProgrammeButNoTimesShowsNoTimeLeft() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first element is the group list, empty here; the channel follows it.
        JSONArray channels = new JSONArray().put(new JSONArray()).put(new JSONObject().put("chNr", "101").put("chName", "News One"));
        // Empty start1 and start2 give the programme no times, so the progress bar stays hidden.
        JSONObject epg = new JSONObject().put("epg1", new JSONObject().put("101", "Morning News"))
                .put("start1", new JSONObject()).put("start2", new JSONObject());
        ChannelAdapter adapter = new ChannelAdapter(activity, channels, null, "", "", epg, 0, new JSONArray(), new JSONArray(), new JSONObject());
        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Morning News", ((TextView) row.findViewById(R.id.eachMenuEPG)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.eachMenuProgress).getVisibility());
    }
}
