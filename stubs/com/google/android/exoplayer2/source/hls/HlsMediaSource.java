// Stand-in for ExoPlayer's HlsMediaSource. It reads the playlist; in a master playlist the #EXT-X-
// STREAM-INF variants make one video group, and each #EXT-X-MEDIA audio or subtitle rendition its
// own group. A media playlist declares no groups.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends MediaSource {
    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    @Override
    public TrackGroupArray prepareSource() throws IOException {
        String playlist;
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        String[] lines = playlist.split("\r?\n");
        List<Format> variants = new ArrayList<>();
        // Audio MIME type by the AUDIO group id the variants name
        Map<String, String> audioMimeTypes = new HashMap<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String codecs = attribute(line, "CODECS");
                String resolution = attribute(line, "RESOLUTION");
                String frameRate = attribute(line, "FRAME-RATE");
                String audioGroup = attribute(line, "AUDIO");
                if (audioGroup != null) {
                    audioMimeTypes.put(audioGroup, mimeType(codecs, "audio/"));
                }
                String[] size = resolution == null ? new String[]{"-1", "-1"} : resolution.split("x");
                variants.add(new Format(mimeType(codecs, "video/"), null, -1, Integer.parseInt(size[0]),
                        Integer.parseInt(size[1]), frameRate == null ? -1 : Float.parseFloat(frameRate)));
            }
        }
        List<TrackGroup> groups = new ArrayList<>();
        // A media playlist has no STREAM-INF lines, so it declares no groups here, unlike
        // ExoPlayer, which treats it as a playlist with a single variant.
        if (!variants.isEmpty()) {
            groups.add(new TrackGroup(variants.toArray(new Format[0])));
        }
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                String language = attribute(line, "LANGUAGE");
                if ("AUDIO".equals(type)) {
                    String mimeType = audioMimeTypes.getOrDefault(attribute(line, "GROUP-ID"), mimeType(null, "audio/"));
                    String channels = attribute(line, "CHANNELS");
                    groups.add(new TrackGroup(new Format(mimeType, language,
                            channels == null ? -1 : Integer.parseInt(channels.split("/")[0]), -1, -1, -1)));
                } else if ("SUBTITLES".equals(type)) {
                    groups.add(new TrackGroup(new Format("text/vtt", language, -1, -1, -1, -1)));
                }
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    /** A tag's attribute value, unquoted, or null. */
    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(line);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    /**
     * The MIME type of the first codec of the given kind ("audio/" or "video/") in a CODECS list.
     * Without one, H.264 video and AAC audio, the codecs HLS started with.
     */
    private static String mimeType(String codecs, String kind) {
        if (codecs != null) {
            for (String codec : codecs.split(",")) {
                String name = codec.trim();
                // Only these codec prefixes are known here; ExoPlayer's MIME mapping also
                // recognizes others such as Opus, VP9 and AV1, which this stub treats as unknown
                // and replaces with the fallback type.
                String mimeType = name.startsWith("avc") ? "video/avc"
                        : name.startsWith("hvc1") || name.startsWith("hev1") ? "video/hevc"
                        : name.startsWith("mp4a") ? "audio/mp4a-latm"
                        : name.startsWith("ac-3") ? "audio/ac3"
                        : name.startsWith("ec-3") ? "audio/eac3"
                        : null;
                if (mimeType != null && mimeType.startsWith(kind)) {
                    return mimeType;
                }
            }
        }
        return kind.equals("video/") ? "video/avc" : "audio/mp4a-latm";
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
