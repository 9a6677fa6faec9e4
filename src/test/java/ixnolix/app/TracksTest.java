/*
 * Plays the channel list's streams in FullscreenActivity and checks the R-key track panel: the
 * rows it lists, the tracks the player then selects, and the choice stored per channel. The static
 * helpers start, waitFor, field and key live here and are shared with SettingsTest. A Player
 * listener copies each new TrackSelectionArray into selected, language reads a renderer's language
 * from it, and reopen zaps away and back, clearing selected before each zap so only a new
 * selection can satisfy the wait. Track changes are asynchronous, so every player check waits
 * while the main looper is idled.
 */
package ixnolix.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import ixnolix.app.common.Channel;
import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track panel (R key) on the back-end stand-in's streams: News One (101) has English and German
 * audio and English subtitles, News Two (102) English audio only, World Report (103) no renditions.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest extends HostTest {
    /**
     * An instance field, so each test starts with no selection; the one-element array lets the
     * anonymous listener write to it.
     */
    private final TrackSelectionArray[] selected = new TrackSelectionArray[1];

    /** Starts the player screen as a registered device and waits until the first channel plays. */
    static FullscreenActivity start() throws Exception {
        // Seeds the files the screen reads at start before the activity is built.
        FileStorage.writeFile("myUzer", "40417");
        FileStorage.writeFile("secret", "k9x2m7");
        FileStorage.writeFile("privateList", "1");
        FileStorage.writeFile("chListUpdate", "1");
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // The first channel is playing once the player exists and bitrateValue shows its 1280x720
        // video.
        waitFor(() -> field(activity, "player") != null
                && "1280x720".contentEquals(((TextView) activity.findViewById(R.id.bitrateValue)).getText()));
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked first, so one that already holds returns without idling;
        // otherwise the looper is idled every 20 ms and the test fails with "timed out" after 15 s
        // of real time.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static Object field(Object object, String name) {
        // Walks from the runtime class up the superclasses and returns the first match; a name
        // found nowhere ends with type null and a NullPointerException.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A press and release of a remote key. */
    static void key(Activity activity, int keyCode) {
        // These events have event time 0 and repeat 0, so they never read as a long press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    /** Keeps the player's latest track selections in selected. */
    private void watchSelections(FullscreenActivity activity) {
        ((SimpleExoPlayer) field(activity, "player")).addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // Called on the main looper while waitFor idles it, so the tests read selected
                // without locking.
                selected[0] = trackSelections;
            }
        });
    }

    /** Language of the selected track of a renderer (1 audio, 3 text), or null with none selected. */
    private String language(int renderer) {
        // Null when no selection was recorded or the renderer has nothing selected, as with
        // disabled subtitles; tracks[0] is the first selected track.
        TrackSelection.Definition definition = selected[0] == null ? null : selected[0].get(renderer);
        return definition == null ? null : definition.group.getFormat(definition.tracks[0]).language;
    }

    /** Zaps to the next channel and back, waiting on each one's track selection. */
    private void reopen(FullscreenActivity activity, String audio, String text) throws Exception {
        selected[0] = null;
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // News Two has English audio only and no subtitles, so English and no text confirm the zap
        // reached it.
        waitFor(() -> selected[0] != null && "en".equals(language(1)) && language(3) == null);
        selected[0] = null;
        key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Back on News One, the stored audio and text choices must be selected again.
        waitFor(() -> selected[0] != null && audio.equals(language(1)) && Objects.equals(text, language(3)));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Uses the adapter, so rows scrolled off screen count too, unlike highlighted, which reads
        // only laid-out children.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((Channel) list.getItemAtPosition(i)).getName());
        }
        return rows;
    }

    private static List<String> highlighted(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.audioItem);
            // Children without an audioItem view are skipped; a row counts only when drawn in
            // exactly 0xFFFFD740.
            if (item != null && item.getCurrentTextColor() == 0xFFFFD740) {
                rows.add(item.getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void chosenTracksApplyToThePlayerAndComeBackWithTheChannel() throws Exception {
        FullscreenActivity activity = start();
        watchSelections(activity);
        ListView list = activity.findViewById(R.id.audioList);
        View panel = activity.findViewById(R.id.audioListOuter);

        key(activity, KeyEvent.KEYCODE_R);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(Arrays.asList("Audio", "EN", "DE", "Text", "EN", "Disable"), rows(list));
        // The icon with subtitles shows whether the stream has a text section.
        assertEquals(R.drawable.ic_audio_subs, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        // The cursor starts on the playing audio track; the second one is chosen
        assertEquals(1, list.getSelectedItemPosition());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> "de".equals(language(1)));
        assertNull(language(3));
        // The audio choice is stored per channel under audio-101.
        assertEquals("1-1-0", FileStorage.readFile("audio-101"));
        // Before any subtitle choice, Disable is the highlighted text row.
        assertEquals(Arrays.asList("DE", "Disable"), highlighted(list));

        // English subtitles
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> "en".equals(language(3)));
        // The subtitle choice is stored separately, under subs-101.
        assertEquals("3-0-0", FileStorage.readFile("subs-101"));

        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        reopen(activity, "de", "en");
        key(activity, KeyEvent.KEYCODE_R);
        // Reopened, the cursor starts on position 2, the German audio row now playing.
        assertEquals(2, list.getSelectedItemPosition());
        assertEquals(Arrays.asList("DE", "EN"), highlighted(list));

        // Disable turns the text renderer off and is kept for the channel
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> language(3) == null);
        // Two Downs from the German row reach Disable, stored as "3-off".
        assertEquals("3-off", FileStorage.readFile("subs-101"));
        key(activity, KeyEvent.KEYCODE_BACK);
        reopen(activity, "de", null);
    }

    @Test
    public void streamsWithFewerTracksShowLess() throws Exception {
        FullscreenActivity activity = start();
        ListView list = activity.findViewById(R.id.audioList);
        View panel = activity.findViewById(R.id.audioListOuter);
        TextView name = activity.findViewById(R.id.channelName);

        // One audio rendition and no subtitles: no text section, nothing to choose
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // trackInfo is checked as well, so the panel is opened only once the new stream's tracks
        // are known.
        waitFor(() -> "News Two".contentEquals(name.getText()) && field(activity, "trackInfo") != null);
        key(activity, KeyEvent.KEYCODE_R);
        assertEquals(Arrays.asList("Audio", "EN"), rows(list));
        assertEquals(R.drawable.ic_audio, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // With a single audio track there is nothing to choose, so Center stores nothing for 102.
        assertFalse(FileStorage.fileExists("audio-102"));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());

        // A plain media playlist has no audio tracks: no panel
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitFor(() -> "World Report".contentEquals(name.getText()) && field(activity, "trackInfo") != null);
        key(activity, KeyEvent.KEYCODE_R);
        // World Report has no renditions, so R opens no panel at all.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
