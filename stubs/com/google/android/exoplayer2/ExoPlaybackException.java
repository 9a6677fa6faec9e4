// Stand-in for ExoPlayer's ExoPlaybackException.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** Kind: 0 source, 1 renderer, 2 unexpected. */
    public final int b;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.b = type;
    }

    /** The renderer's exception (kind 1). */
    public Exception e() {
        return (Exception) getCause();
    }

    /** The source's exception (kind 0). */
    public Throwable f() {
        return getCause();
    }
}
