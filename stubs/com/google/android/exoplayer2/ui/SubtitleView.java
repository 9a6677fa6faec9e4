// Stand-in for ExoPlayer's SubtitleView (type not named in the code): shows the current cues.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

public final class SubtitleView extends View {
    private List<?> cues;

    /**
     * Package-private here; ExoPlayer's constructor is public.
     */
    SubtitleView(Context context) {
        super(context);
    }

    /** Sets the cues shown; null clears them. */
    public void setCues(List<?> cues) {
        this.cues = cues;
        invalidate();
    }
}
