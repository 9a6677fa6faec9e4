// Stand-in for ExoPlayer's SimpleExoPlayer. prepare opens the media source's stream on a loader
// thread; a stream that answers goes ready with its track groups run through the track selector, a
// failure is a source error. Nothing is decoded or output. Listeners are called on the main
// looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.a1.k;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class t0 {
    private final int[] rendererTrackTypes;
    private final DefaultTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<l0.a> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = 1;
    private float volume = 1f;
    private boolean released;
    /** Counts prepare calls, so a load that a newer prepare replaced is dropped. */
    private int prepareCount;
    private TrackGroupArray trackGroups;
    private k trackSelections;
    private final DecoderCounters videoDecoderCounters = new DecoderCounters();
    private long playedMs;
    private long playingSinceMs;

    t0(r0 renderersFactory, DefaultTrackSelector trackSelector) {
        this.rendererTrackTypes = renderersFactory.getRendererTrackTypes();
        this.trackSelector = trackSelector;
        trackSelector.init(() -> mainHandler.post(this::selectTracks));
    }

    public void y(l0.a listener) {
        listeners.add(listener);
    }

    public void x0(t mediaSource, boolean resetPosition, boolean resetState) {
        int prepareId = ++prepareCount;
        trackGroups = null;
        trackSelections = null;
        setState(playWhenReady, 2);
        playedMs = 0;
        notifyListeners(listener -> listener.I(true));
        Thread loader = new Thread(() -> {
            try {
                TrackGroupArray groups = mediaSource.prepareSource();
                mainHandler.post(() -> {
                    if (!released && prepareId == prepareCount) {
                        trackGroups = groups;
                        selectTracks();
                        notifyListeners(listener -> listener.I(false));
                        setState(playWhenReady, 3);
                    }
                });
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> {
                    if (!released && prepareId == prepareCount) {
                        ExoPlaybackException error = new ExoPlaybackException(e instanceof IOException ? 0 : 2, e);
                        notifyListeners(listener -> listener.I(false));
                        setState(playWhenReady, 1);
                        notifyListeners(listener -> listener.o(error));
                    }
                });
            }
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Output volume, 0 to 1. */
    public void D0(float volume) {
        this.volume = volume;
    }

    public void d(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean l() {
        return playWhenReady;
    }

    public void y0() {
        released = true;
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** The video counters, with rendered frames from the time played at the stream's frame rate; null without video. */
    public DecoderCounters u0() {
        Format format = v0();
        if (format == null) {
            return null;
        }
        long played = playedMs + (isPlaying() ? SystemClock.elapsedRealtime() - playingSinceMs : 0);
        videoDecoderCounters.e = (int) Math.max(0, played * format.frameRate / 1000);
        return videoDecoderCounters;
    }

    /** The selected video track's format, or null. */
    public Format v0() {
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
        k selections = trackSelections;
        notifyListeners(listener -> listener.F(groups, selections));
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
        notifyListeners(listener -> listener.e(playWhenReady, playbackState));
        if (playing != wasPlaying) {
            notifyListeners(listener -> listener.R(playing));
        }
    }

    private void notifyListeners(Consumer<l0.a> event) {
        mainHandler.post(() -> {
            for (l0.a listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
