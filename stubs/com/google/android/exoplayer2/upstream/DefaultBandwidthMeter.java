// Stand-in for ExoPlayer's DefaultBandwidthMeter; the data sources here measure no bandwidth.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
