// Stand-in for ExoPlayer's AdaptiveTrackSelection. The code builds its Factory and discards it;
// selections here are always of one track.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
    }
}
