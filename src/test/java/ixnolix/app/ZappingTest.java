package ixnolix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote on the player screen of a registered device (the back-end stand-in's list: News 1-3,
 * Entertainment 4-6 with Late Night locked by PIN 1234, Sport 7-9, Video 10-11): zapping, typed
 * numbers, the last channel and its history, the channel and group lists, the tools menu,
 * favourites, the PIN and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ZappingTest extends HostTest {
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity screen;
    /**
     * Changed before start() by tests that need the stored copy instead of the server's list.
     */
    private String account = "40417";

    /** Starts the screen (closing the one before): from the server's list, or from the stored copy once there is one. */
    private void start() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Rewritten on every start, so a changed account takes effect.
        FileStorage.writeFile("myUzer", account);
        FileStorage.writeFile("secret", "k9x2m7");
        FileStorage.writeFile("privateList", "1");
        // The update flag is set only when nothing is stored, so later starts read the stored copy
        // with its favourites and sort.
        if (!FileStorage.fileExists("chData")) {
            FileStorage.writeFile("chListUpdate", "1");
        }
        // setup() runs create through visible in one call.
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        screen = controller.get();
        until(() -> !text(R.id.channelName).isEmpty());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without a duration only tasks already due run; timed delays need later().
            ShadowLooper.idleMainLooper();
        }
    }

    private void press(int... keys) {
        for (int key : keys) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // Idling after each key lets work posted by one key finish before the next key is
            // sent.
            ShadowLooper.idleMainLooper();
        }
    }

    /** A held key as the framework reports it: a repeat flagged as long press, then the release. */
    private void hold(int key) {
        // The plain down with repeat 0 comes first, as on a real device, before the flagged
        // repeat.
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0));
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0));
        ShadowLooper.idleMainLooper();
    }

    private void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void zapTo(String name, String number) throws Exception {
        until(() -> text(R.id.channelName).equals(name));
        assertEquals(number, text(R.id.channelNumber));
    }

    /** Opens the channel list with OK and waits for it. */
    private ListView channelList() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        ListView list = screen.findViewById(R.id.chanList);
        // Focus alone is not enough: the rows must also be laid out.
        until(() -> list.hasFocus() && list.getChildCount() > 0);
        return list;
    }

    /** The list's rows as its adapter draws them. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView builds a fresh row for every position, including ones scrolled
            // off screen, which getChildAt would miss.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The channel rows as "number name". */
    private List<String> channels() {
        List<String> rows = new ArrayList<>();
        for (View row : rows(screen.findViewById(R.id.chanList))) {
            rows.add(text(row, R.id.eachMenuNo) + " " + text(row, R.id.eachMenuName));
        }
        return rows;
    }

    private View row(String name) {
        for (View row : rows(screen.findViewById(R.id.chanList))) {
            if (text(row, R.id.eachMenuName).equals(name)) return row;
        }
        throw new AssertionError(name + " not listed");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean mark(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void select(ListView list, int position) {
        // Idles so the work posted by the selection change finishes before the next key.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the tools menu on the highlighted channel (held A) and picks an entry with OK. */
    private void tools(int entry) {
        hold(KeyEvent.KEYCODE_BUTTON_A);
        ListView menu = screen.findViewById(R.id.menuToolsList);
        assertTrue(menu.hasFocus());
        select(menu, entry);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown(R.id.menuTools));
    }

    private Intent started() {
        // Takes the intent off the queue, so each call returns the next one started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void zappingTypedNumbersLastChannelHistoryPinAndExit() throws Exception {
        start();
        zapTo("News One", "1");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        zapTo("News Two", "2");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        zapTo("World Report", "3");
        // 3 → 2 → 1, then left from 1 goes round to 11.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        zapTo("Travel Clip", "11");
        // Right from the last channel goes round to 1.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        zapTo("News One", "1");

        // a typed number shows, then plays after the pause, or at once on OK
        press(KeyEvent.KEYCODE_5);
        assertEquals("5", text(R.id.fsNumberKeyField));
        assertEquals("News One", text(R.id.channelName));
        // 1.5 s covers the pause before a typed number plays.
        later(1500);
        zapTo("Music Box", "5");
        assertFalse(shown(R.id.fsNumberKeyField));
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
        zapTo("Demo Clip", "10");
        // 99 is past the 11 channels and plays the last one.
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        zapTo("Travel Clip", "11");
        // A lone 0 returns to the previous channel.
        press(KeyEvent.KEYCODE_0);
        zapTo("Demo Clip", "10");
        // Held left does not step down to 9; it returns to 11, the channel before.
        hold(KeyEvent.KEYCODE_DPAD_LEFT);
        zapTo("Travel Clip", "11");

        // the last channel key lists the channels watched before, newest first
        press(KeyEvent.KEYCODE_LAST_CHANNEL);
        ListView history = screen.findViewById(R.id.historyList);
        assertTrue(history.hasFocus());
        List<String> names = new ArrayList<>();
        for (View row : rows(history)) {
            names.add(text(row, R.id.historyItem));
        }
        // Watched order was 1,2,3,2,1,11,1,5,10,11,10,11: newest first, each channel once at its
        // latest viewing, the playing one left out.
        assertEquals(Arrays.asList("Demo Clip", "Music Box", "News One", "News Two", "World Report"), names);
        // Down moves to the second row, Music Box.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        zapTo("Music Box", "5");
        assertFalse(shown(R.id.historyList));
        // left alone, the list plays the one it points at
        press(KeyEvent.KEYCODE_LAST_CHANNEL);
        // From Music Box the list points at Travel Clip, which plays after 3 s.
        later(3000);
        zapTo("Travel Clip", "11");

        // the locked channel plays only after its PIN; a refused one leaves zapping on the
        // channel that plays
        press(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER);
        zapTo("Music Box", "5");
        // 6 is the locked channel, so the PIN window opens instead of zapping.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(shown(R.id.parentWindow));
        ((EditText) screen.findViewById(R.id.parentPIN)).setText("0000");
        press(KeyEvent.KEYCODE_ENTER);
        assertFalse(shown(R.id.parentWindow));
        assertEquals("Music Box", text(R.id.channelName));
        // Down goes to 4, counted from 5, which plays, not from the refused 6.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        zapTo("Movie Club", "4");
        press(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
        ((EditText) screen.findViewById(R.id.parentPIN)).setText("1234");
        press(KeyEvent.KEYCODE_ENTER);
        zapTo("Late Night", "6");
        // The accepted PIN is stored under parentCode.
        assertEquals("1234", FileStorage.readFile("parentCode"));

        // Back (once the info bar is closed) asks first; a second Back within 3 s leaves
        if (shown(R.id.infoBar)) {
            press(KeyEvent.KEYCODE_BACK);
        }
        assertFalse(shown(R.id.exitWindow));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(shown(R.id.exitWindow));
        later(3000);
        assertFalse(shown(R.id.exitWindow));
        // After the window timed out, a single Back only asks again.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(screen.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void channelListGroupsAndToolsMenu() throws Exception {
        start();
        ListView list = channelList();
        assertEquals("All channels", text(R.id.groupName));
        // 11 rows in All channels, the groups header not counted.
        assertEquals(11, list.getCount());
        assertEquals(Arrays.asList("1 News One", "2 News Two", "3 World Report", "4 Movie Club", "5 Music Box"), channels().subList(0, 5));
        View news = row("News One");
        assertEquals("", text(news, R.id.eachMenuPiconText));
        assertEquals("Ne", text(row("News Two"), R.id.eachMenuPiconText));
        assertFalse(text(news, R.id.eachMenuEPG).isEmpty());
        assertTrue(text(news, R.id.eachMenuLeft).startsWith("+"));
        assertTrue(mark(news, R.id.eachMenuProgress));
        assertTrue(mark(news, R.id.eachArcItem));
        assertTrue(mark(row("World Report"), R.id.eachArcItem));
        assertFalse(mark(row("Movie Club"), R.id.eachArcItem));

        // up and down wrap at the ends, left and right page (the default "Quick Scroll")
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Up from row 0 goes round to 10, the last of 11 rows.
        assertEquals(10, list.getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, list.getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(10, list.getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, list.getSelectedItemPosition());
        // the channel keys change group, wrapping round, and a group numbers its channels as zapping does
        press(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Entertainment", text(R.id.groupName));
        // A group keeps the full list's numbers (4-6), not 1-3.
        assertEquals(Arrays.asList("4 Movie Club", "5 Music Box", "6 Late Night"), channels());
        press(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Video", text(R.id.groupName));
        assertEquals(Arrays.asList("10 Demo Clip", "11 Travel Clip"), channels());

        // the group list: sizes, a group opened with OK, "All channels" with the yellow key
        press(KeyEvent.KEYCODE_L);
        ListView groups = screen.findViewById(R.id.groupList);
        assertTrue(groups.hasFocus());
        // The group list opens on the current group, Video (index 3).
        assertEquals(3, groups.getSelectedItemPosition());
        List<String> sizes = new ArrayList<>();
        for (View row : rows(groups)) {
            sizes.add(text(row, R.id.eachGroupNo) + " " + text(row, R.id.eachGroupName) + " " + text(row, R.id.eachGroupSize));
        }
        assertEquals(Arrays.asList("1 News 3 Channels", "2 Entertainment 3 Channels", "3 Sport 3 Channels", "4 Video 2 Channels"), sizes);
        // From Video, Down goes round to News and then to Entertainment.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Entertainment", text(R.id.groupName));
        assertTrue(list.hasFocus());
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("All channels", text(R.id.groupName));
        assertEquals(11, list.getCount());

        // tools menu: Info and EPG of the highlighted channel, both going back to the list
        select(list, 3);
        hold(KeyEvent.KEYCODE_BUTTON_A);
        ListView menu = screen.findViewById(R.id.menuToolsList);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) entries.add(menu.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Info", "Add Favourite", "EPG", "Sort", "All channels", "Groups", "External Player"), entries);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(list.hasFocus());
        tools(0);
        until(() -> shown(R.id.chListEPGOuter));
        assertFalse(text(R.id.menu_channelInfoTitle).isEmpty());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.chListEPGOuter));
        assertTrue(list.hasFocus());
        tools(2);
        until(() -> shown(R.id.arcList));
        assertEquals("Movie Club EPG", text(R.id.arcChanName));
        // a timer on the next programme marks the channel's row (Movie Club's guide is the XMLTV
        // file's, which runs into the next day, so there is a next programme at any hour)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_BACK);
        assertTrue(list.hasFocus());
        assertTrue(mark(row("Movie Club"), R.id.eachTimerItem));
        assertFalse(mark(row("Music Box"), R.id.eachTimerItem));

        // Sort: A-Z, Z-A, then the list's own order again, the choice stored
        tools(3);
        assertEquals(Arrays.asList("1 Demo Clip", "2 Late Night", "3 Movie Club"), channels().subList(0, 3));
        assertEquals("1", FileStorage.readFile("chSortType"));
        tools(3);
        assertEquals(Arrays.asList("1 World Report", "2 Travel Clip", "3 Sport Live"), channels().subList(0, 3));
        tools(3);
        assertEquals(Arrays.asList("1 News One", "2 News Two", "3 World Report"), channels().subList(0, 3));
        assertEquals("0", FileStorage.readFile("chSortType"));

        // Groups and All channels
        tools(5);
        assertTrue(groups.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("News", text(R.id.groupName));
        tools(4);
        assertEquals("All channels", text(R.id.groupName));

        // External Player: the video site's id, or the stream the VK page resolves to
        select(list, 9);
        tools(6);
        Intent youtube = started();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("demoClip001", youtube.getStringExtra("VIDEO_ID"));
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=demoClip001"), youtube.getData());
        select(list, 10);
        tools(6);
        Intent vk = started();
        assertEquals("video/*", vk.getType());
        assertTrue(vk.getData().toString().startsWith("https://streams.media-host.example/"));
        assertFalse(vk.hasExtra("video_list"));

        // OK on a row plays it and closes the list
        select(list, 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        zapTo("World Report", "3");
        assertFalse(shown(R.id.chanMenuOuter));
    }

    @Test
    public void favouritesKeepTheirOwnGroupAndNumbers() throws Exception {
        start();
        ListView list = channelList();
        select(list, 1);
        // Held on to before the key, because red also moves the selection down one row.
        View newsTwo = list.getSelectedView();
        press(KeyEvent.KEYCODE_PROG_RED);
        assertTrue(mark(newsTwo, R.id.eachMenuFav));
        assertEquals(2, list.getSelectedItemPosition());
        select(list, 4);
        tools(1);
        String stored = FileStorage.readFile("favList");
        assertTrue(stored, stored.contains("News Two") && stored.contains("Music Box"));
        // a favourite is stored once
        select(list, 1);
        press(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(stored, FileStorage.readFile("favList"));

        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.chanMenuOuter));
        // three wrong PINs, then the locked channel stays locked
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
            assertTrue(shown(R.id.parentWindow));
            ((EditText) screen.findViewById(R.id.parentPIN)).setText("4321");
            press(KeyEvent.KEYCODE_ENTER);
        }
        // After three refusals the PIN window no longer opens.
        press(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER);
        assertFalse(shown(R.id.parentWindow));
        press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        zapTo("Sport Live", "7");
        // Down from 7 would be the locked 6, so a toast shows and the channel stays.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Channel locked!", ShadowToast.getTextOfLatestToast());
        assertEquals("Sport Live", text(R.id.channelName));

        // next start, with L/R set to change groups: the favourites come as the last group
        FileStorage.writeFile("lrButtonsInMenu", "1");
        start();
        list = channelList();
        assertTrue(mark(row("News Two"), R.id.eachFavItem));
        assertFalse(mark(row("News One"), R.id.eachFavItem));
        // Left from All channels goes round to the last group, Favourites.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Favourites", text(R.id.groupName));
        assertEquals("Remove", text(R.id.redDotText));
        assertEquals(Arrays.asList("1 News Two", "2 Music Box"), channels());
        // Right from Favourites goes round to News.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(R.id.groupName));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        zapTo("News Two", "1");
        // typed numbers and zapping stay inside the favourites
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        zapTo("Music Box", "2");
        // With two favourites, up from 2 goes round to 1.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        zapTo("News Two", "1");

        // the red key removes a favourite there
        list = channelList();
        press(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(Arrays.asList("1 Music Box"), channels());
        assertFalse(FileStorage.readFile("favList").contains("News Two"));
    }

    @Test
    public void externalPlayerGetsTheGroupsClipsAsPlaylist() throws Exception {
        // an account the back-end stand-in keeps no list for, so the stored one is read
        account = "50001";
        // Only the Clips group's "avi" entries should make up the playlist; News One shares the
        // group and Clip Three is in Other.
        FileStorage.writeFile("chData", "[[{\"name\":\"Clips\",\"pos\":\"0\"},{\"name\":\"Other\",\"pos\":\"3\"}],"
                + "{\"chName\":\"News One\",\"chNr\":\"101\",\"chUrl\":\"https://streams.media-host.example/live/news1/index.m3u8\",\"pos\":\"1\",\"gr\":\"Clips\",\"par\":\"\"},"
                + "{\"chName\":\"Clip One\",\"chNr\":\"avi\",\"chUrl\":\"https://img.media-host.example/clips/one.mp4\",\"pos\":\"2\",\"gr\":\"Clips\",\"par\":\"\"},"
                + "{\"chName\":\"Clip Two\",\"chNr\":\"avi\",\"chUrl\":\"https://img.media-host.example/clips/two.mp4\",\"pos\":\"3\",\"gr\":\"Clips\",\"par\":\"\"},"
                + "{\"chName\":\"Clip Three\",\"chNr\":\"avi\",\"chUrl\":\"https://img.media-host.example/clips/three.mp4\",\"pos\":\"4\",\"gr\":\"Other\",\"par\":\"\"}]");
        start();
        ListView list = channelList();
        select(list, 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://img.media-host.example/clips/two.mp4"), intent.getData());
        assertEquals("Clip Two", intent.getStringExtra("title"));
        Parcelable[] uris = intent.getParcelableArrayExtra("video_list");
        // Exactly Clips' two "avi" entries in list order; News One and Clip Three are left out.
        assertArrayEquals(new Parcelable[]{Uri.parse("https://img.media-host.example/clips/one.mp4"), Uri.parse("https://img.media-host.example/clips/two.mp4")}, uris);
        assertArrayEquals(new String[]{"Clip One", "Clip Two"}, intent.getStringArrayExtra("video_list.name"));
    }
}
