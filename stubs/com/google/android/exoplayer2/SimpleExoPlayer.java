// Stand-in for ExoPlayer's SimpleExoPlayer. prepare opens the media source's stream on a loader
// thread; a stream that answers goes ready with its track groups run through the track selector, a
// failure is a source error. Nothing is decoded or output. Listeners are called on the main
// looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer {
    private final int[] rendererTrackTypes;
    private final DefaultTrackSelector trackSelector;
    /**
     * Listeners always run on the main looper here, whereas ExoPlayer calls them on the looper of
     * the thread that built the player, or on the main looper if that thread has none.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = 1;
    private float volume = 1f;
    private boolean released;
    /** Counts prepare calls, so a load that a newer prepare replaced is dropped. */
    private int prepareCount;
    private TrackGroupArray trackGroups;
    private TrackSelectionArray trackSelections;
    private final DecoderCounters videoDecoderCounters = new DecoderCounters();
    private long playedMs;
    private long playingSinceMs;

    SimpleExoPlayer(RenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        this.rendererTrackTypes = renderersFactory.getRendererTrackTypes();
        this.trackSelector = trackSelector;
        trackSelector.init(() -> mainHandler.post(this::selectTracks));
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        int prepareId = ++prepareCount;
        trackGroups = null;
        trackSelections = null;
        setState(playWhenReady, 2);
        playedMs = 0;
        notifyListeners(listener -> listener.onLoadingChanged(true));
        Thread loader = new Thread(() -> {
            try {
                TrackGroupArray groups = mediaSource.prepareSource();
                mainHandler.post(() -> {
                    if (!released && prepareId == prepareCount) {
                        trackGroups = groups;
                        selectTracks();
                        notifyListeners(listener -> listener.onLoadingChanged(false));
                        setState(playWhenReady, 3);
                    }
                });
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> {
                    if (!released && prepareId == prepareCount) {
                        ExoPlaybackException error = new ExoPlaybackException(e instanceof IOException ? 0 : 2, e);
                        notifyListeners(listener -> listener.onLoadingChanged(false));
                        setState(playWhenReady, 1);
                        notifyListeners(listener -> listener.onPlayerError(error));
                    }
                });
            }
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Output volume, 0 to 1. */
    public void setVolume(float volume) {
        // The value is only stored here, whereas ExoPlayer applies it to its audio renderers.
        this.volume = volume;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * ExoPlayer's release also stops its playback thread and frees its renderers. Here the loader
     * thread keeps running, and the released check drops whatever it posts.
     */
    public void release() {
        released = true;
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** The video counters, with rendered frames from the time played at the stream's frame rate; null without video. */
    public DecoderCounters getVideoDecoderCounters() {
        Format format = getVideoFormat();
        if (format == null) {
            return null;
        }
        long played = playedMs + (isPlaying() ? SystemClock.elapsedRealtime() - playingSinceMs : 0);
        // Frames are counted from playing time multiplied by the format's frame rate, not from
        // decoding as in ExoPlayer; for example, 2000 ms played at 25 fps gives 50.
        videoDecoderCounters.renderedOutputBufferCount = (int) Math.max(0, played * format.frameRate / 1000);
        return videoDecoderCounters;
    }

    /** The selected video track's format, or null. */
    public Format getVideoFormat() {
        if (trackSelections == null) {
            return null;
        }
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            TrackSelection.Definition selection = trackSelections.get(i);
            if (rendererTrackTypes[i] == 2 && selection != null) {
                return selection.group.getFormat(selection.tracks[0]);
            }
        }
        return null;
    }

    private void selectTracks() {
        if (released || trackGroups == null) {
            return;
        }
        trackSelections = trackSelector.selectTracks(rendererTrackTypes, trackGroups);
        TrackGroupArray groups = trackGroups;
        TrackSelectionArray selections = trackSelections;
        notifyListeners(listener -> listener.onTracksChanged(groups, selections));
    }

    private boolean isPlaying() {
        return playWhenReady && playbackState == 3;
    }

    private void setState(boolean playWhenReady, int playbackState) {
        if (playWhenReady == this.playWhenReady && playbackState == this.playbackState) {
            return;
        }
        boolean wasPlaying = isPlaying();
        long now = SystemClock.elapsedRealtime();
        if (wasPlaying) {
            playedMs += now - playingSinceMs;
        }
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        boolean playing = isPlaying();
        if (playing) {
            playingSinceMs = now;
        }
        notifyListeners(listener -> listener.onPlayerStateChanged(playWhenReady, playbackState));
        if (playing != wasPlaying) {
            notifyListeners(listener -> listener.onIsPlayingChanged(playing));
        }
    }

    private void notifyListeners(Consumer<Player.EventListener> event) {
        mainHandler.post(() -> {
            for (Player.EventListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
