// Stand-in for ExoPlayer's MediaSource: a stream URI and the data source factory it is read
// through.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public abstract class MediaSource {
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Opens the stream and returns the track groups it declares. This base form only checks that
     * the stream answers (its first byte can be read) and declares no groups.
     */
    public TrackGroupArray prepareSource() throws IOException {
        // Reads one byte; ExoPlayer's sources parse the media instead.
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            in.read();
        }
        return new TrackGroupArray();
    }
}
