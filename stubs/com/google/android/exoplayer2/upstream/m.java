// Stand-in for ExoPlayer's DefaultAllocator: holds its settings; nothing is allocated here.
package com.google.android.exoplayer2.upstream;

public final class m {
    final boolean trimOnReset;
    final int individualAllocationSize;

    public m(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
