// Stand-in for ExoPlayer's DefaultSsChunkSource; this stand-in loads no media chunks.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.j;

public final class b {
    private b() {
    }

    /** Stand-in for DefaultSsChunkSource.Factory: holds the factory chunks would be read through. */
    public static final class a {
        final j.a dataSourceFactory;

        public a(j.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
