// Stand-in for ExoPlayer's Format: one track's format; -1 means unknown.
package com.google.android.exoplayer2;

public final class Format {
    /** Language, or null. */
    public final String language;
    /** Sample MIME type, e.g. "audio/mp4a-latm". */
    public final String sampleMimeType;
    /** Audio channel count. */
    public final int channelCount;
    /** Video width. */
    public final int width;
    /** Video height. */
    public final int height;
    final float frameRate;

    public Format(String sampleMimeType, String language, int channelCount, int width, int height, float frameRate) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.channelCount = channelCount;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
