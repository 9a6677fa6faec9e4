// Stand-in for ExoPlayer's DefaultAllocator: holds its settings; nothing is allocated here.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    final boolean trimOnReset;
    final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
