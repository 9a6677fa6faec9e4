// Stand-in for ExoPlayer's PlayerView: a frame holding the subtitle view. The stand-in player
// outputs no video, so there is no video surface; the player, resize mode (0 fit, 1 fixed width, 3
// fill) and keep-content flag are kept for it.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private SimpleExoPlayer player;
    private int resizeMode;
    private boolean keepContentOnPlayerReset;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only stored here; ExoPlayer's PlayerView also feeds the player's cues to its subtitle view.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        this.keepContentOnPlayerReset = keepContentOnPlayerReset;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
