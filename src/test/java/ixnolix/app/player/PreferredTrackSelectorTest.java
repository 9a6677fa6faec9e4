package ixnolix.app.player;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ixnolix.app.FullscreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** PreferredTrackSelector as the player's selector, on the audio renditions of an HLS master playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferredTrackSelectorTest {
    private static final String VARIANT = "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"audio\"\nvideo.m3u8\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storedChoiceSelectsItsGroupAndIsWrittenBack() throws Exception {
        FullscreenActivity.audioTrackKey = "1-1-0";

        TrackSelection.Definition audio = play("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"en\",NAME=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"de\",NAME=\"de\",URI=\"de.m3u8\"\n"
                + VARIANT);

        assertEquals("de", audio.group.getFormat(audio.tracks[0]).language);
        assertEquals(0, audio.tracks[0]);
        assertEquals("1-1-0", FullscreenActivity.audioTrackKey);
    }

    @Test
    public void storedGroupThatIsGoneFallsBackToTheFirstGroup() throws Exception {
        FullscreenActivity.audioTrackKey = "1-5-0";

        TrackSelection.Definition audio = play("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"en\",NAME=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"de\",NAME=\"de\",CHANNELS=\"6\",URI=\"de.m3u8\"\n"
                + VARIANT);

        assertEquals("en", audio.group.getFormat(audio.tracks[0]).language);
        assertEquals("1-0-0", FullscreenActivity.audioTrackKey);
    }

    @Test
    public void singleGroupClearsStoredChoice() throws Exception {
        FullscreenActivity.audioTrackKey = "1-1-0";

        TrackSelection.Definition audio = play("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"en\",NAME=\"en\",URI=\"en.m3u8\"\n"
                + VARIANT);

        assertEquals("en", audio.group.getFormat(audio.tracks[0]).language);
        assertNull(FullscreenActivity.audioTrackKey);
    }

    /** Plays the playlist until ready and returns the audio renderer's (index 1) selection. */
    private TrackSelection.Definition play(String masterPlaylist) throws Exception {
        File file = folder.newFile("index.m3u8");
        Files.write(file.toPath(), masterPlaylist.getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        renderersFactory.setExtensionRendererMode(2);
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, new PreferredTrackSelector(), new DefaultLoadControl.Builder().createDefaultLoadControl());
        TrackSelectionArray[] selections = new TrackSelectionArray[1];
        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                selections[0] = trackSelections;
            }
        });
        player.prepare(new HlsMediaSource.Factory(new DefaultDataSourceFactory(context, null, null)).createMediaSource(Uri.fromFile(file)), true, true);
        for (int i = 0; i < 200 && selections[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        player.release();
        assertNotNull(selections[0]);
        return selections[0].get(1);
    }
}
