// Stand-in for ExoPlayer's DataSource: opens a URI for reading.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /** The stream's bytes; an unreachable URI or an HTTP error status throws IOException. */
    InputStream open(Uri uri) throws IOException;

    /** Stand-in for DataSource.Factory. */
    interface Factory {
        DataSource createDataSource();
    }
}
