// Stand-in for ExoPlayer's DecoderCounters (type not named in the code).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    /** Frames rendered. */
    public int renderedOutputBufferCount;
}
