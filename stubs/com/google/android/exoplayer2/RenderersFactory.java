// Stand-in for ExoPlayer's RenderersFactory: says which kinds of renderer a player gets.
package com.google.android.exoplayer2;

/**
 * ExoPlayer's interface creates the renderers instead.
 */
public interface RenderersFactory {
    /** Track type of each renderer, by renderer index (1 audio, 2 video, 3 text). */
    int[] getRendererTrackTypes();
}
