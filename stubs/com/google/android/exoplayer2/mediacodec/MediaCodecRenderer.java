// Stand-in for ExoPlayer's MediaCodecRenderer; only its exception is used.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecRenderer {
    private MediaCodecRenderer() {
    }

    /** A decoder could not be created. */
    public static class DecoderInitializationException extends Exception {
        /** MIME type. */
        public final String b;
        /** Whether a secure decoder was needed. */
        public final boolean c;
        /** Decoder name, or null when none could be created. */
        public final String d;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super(cause);
            this.b = mimeType;
            this.c = secureDecoderRequired;
            this.d = decoderName;
        }
    }
}
