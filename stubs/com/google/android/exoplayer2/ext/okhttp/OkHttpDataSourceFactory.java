// Stand-in for the OkHttp extension's OkHttpDataSourceFactory: GET through the given client with
// the given User-Agent; a status outside 2xx is an IOException.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;

    /**
     * The bandwidth meter is ignored here, unlike the OkHttp extension, which reports transfers to
     * it.
     */
    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent, DefaultBandwidthMeter listener) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            Request request = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Response code: " + response.code());
            }
            return response.body().byteStream();
        };
    }
}
