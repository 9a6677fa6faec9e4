// Stand-in for ExoPlayer's SsMediaSource: the manifest is read through the manifest factory.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.upstream.j;

public final class SsMediaSource extends t {
    private SsMediaSource(Uri uri, j.a manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    public static final class Factory {
        private final j.a manifestDataSourceFactory;

        public Factory(b.a chunkSourceFactory, j.a manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public t createMediaSource(Uri uri) {
            return new SsMediaSource(uri, manifestDataSourceFactory);
        }
    }
}
