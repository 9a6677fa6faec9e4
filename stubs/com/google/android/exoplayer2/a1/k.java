// Stand-in for ExoPlayer's TrackSelectionArray: the selection of each renderer, or null.
package com.google.android.exoplayer2.a1;

import com.google.android.exoplayer2.trackselection.TrackSelection;

public final class k {
    private final TrackSelection.Definition[] selections;

    public k(TrackSelection.Definition[] selections) {
        this.selections = selections;
    }

    public TrackSelection.Definition get(int rendererIndex) {
        return selections[rendererIndex];
    }
}
