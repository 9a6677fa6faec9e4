// Stand-in for ExoPlayer's Format (the code also calls it b0): one track's format. Fields keep the
// names the code reads them by; -1 means unknown.
package com.google.android.exoplayer2;

public final class Format {
    /** Language, or null. */
    public final String B;
    /** Sample MIME type, e.g. "audio/mp4a-latm". */
    public final String j;
    /** Audio channel count. */
    public final int w;
    /** Video width. */
    public final int o;
    /** Video height. */
    public final int p;
    final float frameRate;

    public Format(String sampleMimeType, String language, int channelCount, int width, int height, float frameRate) {
        this.j = sampleMimeType;
        this.B = language;
        this.w = channelCount;
        this.o = width;
        this.p = height;
        this.frameRate = frameRate;
    }
}
