// Stand-in for ExoPlayer's ProgressiveMediaSource (a plain media file or stream).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.j;

public final class w extends t {
    private w(Uri uri, j.a dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    /** Stand-in for ProgressiveMediaSource.Factory. */
    public static final class a {
        private final j.a dataSourceFactory;

        public a(j.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public t a(Uri uri) {
            return new w(uri, dataSourceFactory);
        }
    }
}
