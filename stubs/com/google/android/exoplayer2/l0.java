// Stand-in for ExoPlayer's Player; only its EventListener is used.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.a1.k;
import com.google.android.exoplayer2.source.TrackGroupArray;

public interface l0 {
    /**
     * Stand-in for Player.EventListener. Every callback has an empty default body (some held in
     * k0), so a listener overrides only what it needs. Player states: 1 idle, 2 buffering, 3 ready,
     * 4 ended.
     */
    interface a {
        /** Tracks changed: the stream's track groups and each renderer's selection. */
        default void F(TrackGroupArray trackGroups, k trackSelections) {
        }

        /** Loading started or stopped. */
        default void I(boolean isLoading) {
            k0.j(this, isLoading);
        }

        default void e(boolean playWhenReady, int playbackState) {
        }

        default void n(u0 timeline, Object manifest, int reason) {
        }

        default void f(boolean shuffleModeEnabled) {
        }

        default void g(int reason) {
            k0.h(this, reason);
        }

        default void c(i0 playbackParameters) {
        }

        default void h(int reason) {
        }

        default void r() {
            k0.i(this);
        }

        default void d(int repeatMode) {
            k0.d(this, repeatMode);
        }

        /** Playing (ready and play-when-ready) started or stopped. */
        default void R(boolean isPlaying) {
            k0.a(this, isPlaying);
        }

        default void o(ExoPlaybackException error) {
        }
    }
}
