// Stand-in for ExoPlayer's Timeline; only a listener parameter type here.
package com.google.android.exoplayer2;

public final class Timeline {
    private Timeline() {
    }
}
