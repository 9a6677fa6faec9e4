// Stand-in for ExoPlayer's Assertions.
package com.google.android.exoplayer2.util;

public final class e_2 {
    private e_2() {
    }

    /** Throws NullPointerException for null, else returns the reference. */
    public static <T> T d(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
