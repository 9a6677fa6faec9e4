// Stand-in for ExoPlayer's ExoPlaybackException.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** Kind: 0 source, 1 renderer, 2 unexpected. */
    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /** The renderer's exception (kind 1). */
    public Exception getRendererException() {
        // No type check here, unlike ExoPlayer, which throws IllegalStateException.
        return (Exception) getCause();
    }

    /** The source's exception (kind 0). */
    public Throwable getSourceException() {
        return getCause();
    }
}
