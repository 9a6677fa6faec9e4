// Stand-in for the default bodies of ExoPlayer's Player.EventListener callbacks: all do nothing.
package com.google.android.exoplayer2;

public final class k0 {
    private k0() {
    }

    public static void j(l0.a listener, boolean isLoading) {
    }

    public static void h(l0.a listener, int reason) {
    }

    public static void i(l0.a listener) {
    }

    public static void d(l0.a listener, int repeatMode) {
    }

    public static void a(l0.a listener, boolean isPlaying) {
    }
}
