// Stand-in for ExoPlayer's MappingTrackSelector: maps a stream's track groups to the renderers
// (each group to the first renderer of its kind), then lets the subclass choose per renderer.
// Every renderer here handles every format of its kind.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MappingTrackSelector {
    /** Support of a track whose format the renderer handles (ExoPlayer's FORMAT_HANDLED). */
    protected static final int FORMAT_HANDLED = 4;

    private MappedTrackInfo currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** The player's listener for parameter changes that call for a new selection pass. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** The selection pass: renderer track types by index, and the stream's track groups. */
    public final TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> mappedGroups = new ArrayList<>();
        for (int renderer = 0; renderer < rendererTrackTypes.length; renderer++) {
            mappedGroups.add(new ArrayList<>());
        }
        for (int group = 0; group < trackGroups.length; group++) {
            int trackType = trackType(trackGroups.get(group).getFormat(0).sampleMimeType);
            // A group of no renderer's type is dropped; ExoPlayer keeps it as an unmapped track
            // group.
            for (int renderer = 0; renderer < rendererTrackTypes.length; renderer++) {
                if (rendererTrackTypes[renderer] == trackType) {
                    mappedGroups.get(renderer).add(trackGroups.get(group));
                    break;
                }
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        int[][][] formatSupport = new int[rendererTrackTypes.length][][];
        for (int renderer = 0; renderer < rendererTrackTypes.length; renderer++) {
            List<TrackGroup> groups = mappedGroups.get(renderer);
            rendererTrackGroups[renderer] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            formatSupport[renderer] = new int[groups.size()][];
            for (int group = 0; group < groups.size(); group++) {
                formatSupport[renderer][group] = new int[groups.get(group).length];
                // Every track is marked handled; ExoPlayer asks each renderer's capabilities per
                // format.
                Arrays.fill(formatSupport[renderer][group], FORMAT_HANDLED);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackTypes, rendererTrackGroups, formatSupport);
        return new TrackSelectionArray(selectTracks(currentMappedTrackInfo, formatSupport));
    }

    /** One selection per renderer (null for none), given each renderer's format support. */
    protected abstract TrackSelection.Definition[] selectTracks(MappedTrackInfo mappedTrackInfo, int[][][] formatSupport);

    /** 1 audio, 2 video, 3 text, -1 other. */
    private static int trackType(String mimeType) {
        if (mimeType == null) {
            return -1;
        } else if (mimeType.startsWith("audio/")) {
            return 1;
        } else if (mimeType.startsWith("video/")) {
            return 2;
        } else if (mimeType.startsWith("text/") || mimeType.startsWith("application/")) {
            // Every application/ type counts as text; ExoPlayer maps some, such as
            // application/id3, to other types.
            return 3;
        }
        return -1;
    }

    /** Stand-in for MappingTrackSelector.MappedTrackInfo: the groups mapped to each renderer. */
    public static final class MappedTrackInfo {
        /** Renderer count. */
        public final int length;
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;
        private final int[][][] rendererFormatSupport;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups, int[][][] rendererFormatSupport) {
            this.length = rendererTrackTypes.length;
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
            this.rendererFormatSupport = rendererFormatSupport;
        }

        public int getRendererCount() {
            return length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /**
         * Support for a track type over its renderers: 0 no tracks, 1 tracks but none supported,
         * 2 supported beyond the renderer's capabilities, 3 playable.
         */
        public int getTypeSupport(int trackType) {
            int support = 0;
            for (int renderer = 0; renderer < length; renderer++) {
                if (rendererTrackTypes[renderer] == trackType) {
                    for (int[] groupSupport : rendererFormatSupport[renderer]) {
                        for (int trackSupport : groupSupport) {
                            support = Math.max(support, trackSupport == FORMAT_HANDLED ? 3 : trackSupport == 3 ? 2 : 1);
                        }
                    }
                }
            }
            return support;
        }
    }
}
