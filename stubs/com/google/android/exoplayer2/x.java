// Stand-in for ExoPlayer's ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class x {
    private x() {
    }

    public static t0 b(Context context, r0 renderersFactory, DefaultTrackSelector trackSelector, u loadControl) {
        return new t0(renderersFactory, trackSelector);
    }
}
