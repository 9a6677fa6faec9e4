// Stand-in for ExoPlayer's AdaptiveTrackSelection.Factory. The code builds one and discards it;
// selections here are always of one track.
package com.google.android.exoplayer2.a1.b;

public final class d_2 {
}
