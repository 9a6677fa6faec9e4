// Stand-in for ExoPlayer's DefaultRenderersFactory: a video, an audio and a text renderer. With
// extension renderers on (mode 1 or 2), an extension audio renderer comes in ahead of the platform
// one, so audio is renderer 1 and text renderer 3.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    private int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    @Override
    public int[] getRendererTrackTypes() {
        // An extension renderer is counted even without the extension, unlike ExoPlayer.
        return extensionRendererMode == 0 ? new int[]{2, 1, 3} : new int[]{2, 1, 1, 3};
    }
}
