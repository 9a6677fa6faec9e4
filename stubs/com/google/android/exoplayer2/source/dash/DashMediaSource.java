// Stand-in for ExoPlayer's DashMediaSource: the manifest is read through the manifest factory.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.upstream.j;

public final class DashMediaSource extends t {
    private DashMediaSource(Uri uri, j.a manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    public static final class Factory {
        private final j.a manifestDataSourceFactory;

        public Factory(g_2.a chunkSourceFactory, j.a manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public t createMediaSource(Uri uri) {
            return new DashMediaSource(uri, manifestDataSourceFactory);
        }
    }
}
