// Stand-in for ExoPlayer's TrackSelectionArray: the selection of each renderer, or null.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final TrackSelection.Definition[] selections;

    public TrackSelectionArray(TrackSelection.Definition[] selections) {
        this.selections = selections;
    }

    public TrackSelection.Definition get(int rendererIndex) {
        return selections[rendererIndex];
    }
}
