/*
 * Drives FullscreenActivity with remote key events under Robolectric and checks the settings menu,
 * display mode switching, the action rows and the player options on the remote, against both the
 * views and what FileStorage holds. The helpers imported from TracksTest do the shared work: start
 * opens the player screen as a registered device, key sends a press and release, waitFor idles the
 * main looper until a condition holds, and field reads private state by reflection. Each test
 * builds its own activity. Delays in the app are reached with ShadowLooper.idleMainLooper over a
 * duration rather than by sleeping, so the asserted timings are looper time.
 */
package ixnolix.app;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;

import static ixnolix.app.TracksTest.field;
import static ixnolix.app.TracksTest.key;
import static ixnolix.app.TracksTest.start;
import static ixnolix.app.TracksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder;

/** The settings menu (L / blue, long Menu) and the player options on the remote. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostTest {
    @After
    public void appDefaults() {
        // App's statics outlive the test's App: a fresh process has these
        App.menuButtonPressed = false;
        // rowsShowAndStoreTheirValuesWhichTakeEffect disables the |Menu| Button, so without this
        // reset a long Menu would no longer open the menu in any later test.
        App.menuButtonEnabled = true;
    }

    /**
     * All three events share the same downTime, so they read as one held key: a first down with
     * repeat 0, a repeat down 500 ms later with repeat count 1 and FLAG_LONG_PRESS, and an up at
     * 600 ms.
     */
    private static void longPress(Activity activity, int keyCode) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        // Constructor order is downTime, eventTime, action, code, repeat, metaState, deviceId,
        // scancode, flags.
        activity.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_UP, keyCode, 0));
        // Runs whatever the key handlers posted, so the caller can assert on visibility at once.
        ShadowLooper.idleMainLooper();
    }

    /** "title = value" of each row on screen. */
    private static List<String> rows(ListView list) {
        // Reads only the child views laid out now, so rows scrolled off screen are missing; a row
        // without a value gives a trailing space, as in "Privacy Policy = ".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.settingsItem)).getText() + " = " + ((TextView) row.findViewById(R.id.settingsValue)).getText());
        }
        return rows;
    }

    private static String value(ListView list) {
        // getSelectedView is null when no row is selected, so callers must have a cursor in the
        // list.
        return ((TextView) list.getSelectedView().findViewById(R.id.settingsValue)).getText().toString();
    }

    private static String startedActivity() {
        // Takes the next started intent off the shadow application's queue, so each call consumes
        // one start and the asserts in actionRowsOpenTheirScreens each see the start from the
        // Center press just before them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsShowAndStoreTheirValuesWhichTakeEffect() throws Exception {
        // Set before start so it is already in place while the activity is created.
        App.isFireTv = true;
        FullscreenActivity activity = start();
        View settings = activity.findViewById(R.id.settingsMenuOuter);
        ListView list = activity.findViewById(R.id.settingsMenuList);
        // Kept so assertNotSame below can prove the channel change built a new player.
        Object player = field(activity, "player");

        // The first Menu press brings in the |Menu| Button row; a long one opens the menu
        longPress(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(Arrays.asList("Buffer Size = Default", "Zapping Type = Black Screen", "L/R Buttons in Ch List = Quick Scroll",
                "FF/RW Buttons Control = Video Options", "|Menu| Button = Enabled", "Reload Playlist On Start = 24 h",
                "Autostart On Boot = Off", "Privacy Policy = ", "Device Info / Help = "), rows(list));

        // steps, shown, keys and stored pair by index, and the cursor moves one row down after
        // each, so step i edits row i: i=0 Right on Buffer Size shows "3000 ms" and writes "6" to
        // bufferSize; i=4 Left on |Menu| Button shows "Disabled" and writes "0".
        int[] steps = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT};
        String[] shown = {"3000 ms", "Freeze Screen", "Change Groups", "Volume", "Disabled", "72 h", "On"};
        String[] keys = {"bufferSize", "zapType", "lrButtonsInMenu", "ffrwButtonsInMenu", "menuButton", "plistRefresh", "autoStart"};
        String[] stored = {"6", "1", "1", "1", "0", "7", "1"};
        for (int i = 0; i < steps.length; i++) {
            key(activity, steps[i]);
            assertEquals(shown[i], value(list));
            // The file holds a number, not the shown text, so both are checked; keys[i] is the
            // failure message, naming the setting.
            assertEquals(keys[i], stored[i], FileStorage.readFile(keys[i]));
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // Blue closes the menu without any row being chosen.
        key(activity, KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals(View.GONE, settings.getVisibility());

        // |Menu| Button disabled: a long Menu no longer opens the menu
        longPress(activity, KeyEvent.KEYCODE_MENU);
        // menuButton now holds "0", so the long press leaves the menu closed.
        assertEquals(View.GONE, settings.getVisibility());
        // FF/RW on volume
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        // With FF/RW set to Volume, one Rewind lowers the bar to 95.
        assertEquals(95, ((ProgressBar) activity.findViewById(R.id.volProgVertical)).getProgress());
        // Lets the volume bar's 1.5 s hide run before the channel change.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        // The next channel gets a new player: freeze screen, and the new buffer size
        TextView name = activity.findViewById(R.id.channelName);
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // Waits for both the new channel name and a non-null player, since the player is rebuilt
        // after the zap.
        waitFor(() -> "News Two".contentEquals(name.getText()) && field(activity, "player") != null);
        assertNotSame(player, field(activity, "player"));
        // True here because Zapping Type was set to Freeze Screen.
        assertEquals(true, field(field(activity, "playerView"), "keepContentOnPlayerReset"));
        // Buffer settings reach only a player built after the change; 3000 is the playback buffer
        // from the "3000 ms" choice.
        assertEquals(Arrays.asList(15000, 50000, 3000, 6000), Arrays.asList(field(activity, "minBufferMs"),
                field(activity, "maxBufferMs"), field(activity, "playbackBufferMs"), field(activity, "rebufferMs")));

        // L/R in the channel list change groups
        TextView group = activity.findViewById(R.id.groupName);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center opens the channel list; focus moves to it asynchronously, hence the wait.
        waitFor(() -> activity.findViewById(R.id.chanList).isFocused());
        String before = group.getText().toString();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All channels", before);
        // Right moved the group from "All channels" to "News" because L/R in the channel list was
        // set to Change Groups.
        assertEquals("News", group.getText().toString());
    }

    @Test
    public void displayRefreshRateSwitchesAmongTheModesTheDisplayReports() throws Exception {
        // The current mode's id and size are reused so that the 60, 50 and 25 Hz modes share its
        // resolution, while mode 9 is 25 Hz at 3840x2160.
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // A 25 Hz mode at another resolution is no choice
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                modeBuilder(9).setWidth(3840).setHeight(2160).setRefreshRate(25).build(),
                modeBuilder(current.getModeId()).setWidth(width).setHeight(height).setRefreshRate(60).build(),
                modeBuilder(7).setWidth(width).setHeight(height).setRefreshRate(50).build(),
                modeBuilder(8).setWidth(width).setHeight(height).setRefreshRate(25).build());
        FullscreenActivity activity = start();
        ListView list = activity.findViewById(R.id.settingsMenuList);
        key(activity, KeyEvent.KEYCODE_L);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Here row 2 is Display Refresh Rate, which the first test's list does not have; this test
        // registers several display modes before start.
        assertEquals("Display Refresh Rate = Default", rows(list).get(2));

        // A mode: set 1.2 s after the choice
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("50.0 Hz", value(list));
        // Two Lefts from Default reach 50.0 Hz, stored as "3" in frameRate.
        assertEquals("3", FileStorage.readFile("frameRate"));
        // The mode is set only once 1.2 s pass after the choice; 7 is the 50 Hz mode at the
        // current size.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(7, activity.getWindow().getAttributes().preferredDisplayModeId);
        // Default: back to the mode the display had
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Default", value(list));
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // Default goes back to the current mode's id, not to a fixed one.
        assertEquals(current.getModeId(), activity.getWindow().getAttributes().preferredDisplayModeId);
        // Auto: the mode at the stream's frame rate (25), once the frame count settles
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Auto", value(list));
        // L closes the menu; five seconds pass in 1 s steps so the frame count can settle.
        key(activity, KeyEvent.KEYCODE_L);
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        }
        // 8 is the 25 Hz mode at the current size, chosen over mode 9, which is also 25 Hz but at
        // another resolution.
        assertEquals(8, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void actionRowsOpenTheirScreens() throws Exception {
        // With only 320dp of height the menu list has to scroll, which the accessibility check
        // below needs.
        FullscreenActivity activity = start();
        key(activity, KeyEvent.KEYCODE_L);
        // Up from the first row wraps to the last
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Three Ups from the first row land on the row that starts PrivacyPolicyActivity; each
        // later Down and Center starts the next row's screen.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrivacyPolicyActivity.class.getName(), startedActivity());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoListActivity.class.getName(), startedActivity());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(AccessActivity.class.getName(), startedActivity());
        // The row that restarts through AccessActivity also writes plistUpdate, as the no-list
        // screen's restart does.
        assertEquals("1", FileStorage.readFile("plistUpdate"));

        // Accessibility focus on a row of the scrolled list selects that row
        ListView list = activity.findViewById(R.id.settingsMenuList);
        // Proves the list is scrolled, so child index and adapter position differ.
        assertTrue(list.getFirstVisiblePosition() > 0);
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        list.requestSendAccessibilityEvent(list.getChildAt(1), AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED));
        // Child 1 is the second row on screen, at adapter position firstVisible + 1, and the focus
        // event must make that row the selection.
        assertEquals(list.getFirstVisiblePosition() + 1, list.getSelectedItemPosition());
    }

    @Test
    public void aspectVolumeAndClockOnTheRemote() throws Exception {
        FullscreenActivity activity = start();
        Object playerView = field(activity, "playerView");
        TextView label = activity.findViewById(R.id.aspectWindow);
        // Z cycles the resize modes, kept per channel
        String[] labels = {"Fullscreen", "Zoom", "Letterbox"};
        // labels, modes and stored pair by index for three Z presses; modes are compared as raw
        // resizeMode values on the player view.
        int[] modes = {3, 1, 0};
        String[] stored = {"2", "3", ""};
        for (int i = 0; i < 3; i++) {
            key(activity, KeyEvent.KEYCODE_Z);
            assertEquals(labels[i], label.getText().toString());
            assertEquals(View.VISIBLE, label.getVisibility());
            assertEquals(modes[i], field(playerView, "resizeMode"));
            // Kept per channel under ar-101; after the third press, Letterbox, the stored value is
            // empty.
            assertEquals(stored[i], FileStorage.readFile("ar-101"));
        }
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // The aspect label hides itself 1.2 s after the last press.
        assertEquals(View.GONE, label.getVisibility());

        // Holding Down lowers the volume by 5 a repeat; the bar hides 1.5 s after
        View volume = activity.findViewById(R.id.volumeProgress);
        ProgressBar bar = activity.findViewById(R.id.volProgVertical);
        long down = SystemClock.uptimeMillis();
        for (int repeat = 0; repeat <= 3; repeat++) {
            // Four downs with repeat 0 to 3, 50 ms apart and sharing one downTime, act as a held
            // Down key.
            activity.dispatchKeyEvent(new KeyEvent(down, down + 50 * repeat, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        activity.dispatchKeyEvent(new KeyEvent(down, down + 200, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(85, bar.getProgress());
        // The player's volume follows the bar as progress divided by 100: 85 gives 0.85.
        assertEquals(0.85f, (float) field(field(activity, "player"), "volume"), 0.001f);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The bar hides 1.5 s after the key is released.
        assertEquals(View.GONE, volume.getVisibility());

        // Y / yellow toggle the clock
        View clock = activity.findViewById(R.id.fsClock);
        key(activity, KeyEvent.KEYCODE_Y);
        assertEquals(View.GONE, clock.getVisibility());
        assertEquals("off", FileStorage.readFile("fsClock"));
        key(activity, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // Y and yellow both toggle the clock, writing "off" or "on" to fsClock each time.
        assertEquals("on", FileStorage.readFile("fsClock"));

        // The next start keeps the clock off and the volume where they were left
        key(activity, KeyEvent.KEYCODE_Y);
        // A second start builds a fresh activity, which must read the clock setting and the volume
        // back from what was stored.
        FullscreenActivity next = start();
        assertEquals(View.GONE, next.findViewById(R.id.fsClock).getVisibility());
        assertEquals(0.85f, (float) field(field(next, "player"), "volume"), 0.001f);
    }
}
