// Stand-in for ExoPlayer's PlaybackParameters; only a listener parameter type here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    private PlaybackParameters() {
    }
}
