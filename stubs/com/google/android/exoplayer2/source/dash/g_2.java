// Stand-in for ExoPlayer's DefaultDashChunkSource; this stand-in loads no media chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.j;

public final class g_2 {
    private g_2() {
    }

    /** Stand-in for DefaultDashChunkSource.Factory: holds the factory chunks would be read through. */
    public static final class a {
        final j.a dataSourceFactory;

        public a(j.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
