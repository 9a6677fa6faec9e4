// Stand-in for ExoPlayer's DefaultTrackSelector. Its selection pass picks the largest video track
// and calls the overridable selectAudioTrack (first audio renderer with a result) and
// selectTextTrack; then a disabled renderer gets nothing and a selection override replaces the
// renderer's choice.
package com.google.android.exoplayer2.trackselection;

import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters(true, new HashSet<>(), new HashMap<>());

    /** A builder starting from the current parameters. */
    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /** Applies the builder's parameters; a playing stream gets a new selection pass. */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
        // Invalidates on every call here, unlike ExoPlayer's selector, which invalidates only when
        // the new parameters differ from the current ones.
        invalidate();
    }

    @Override
    protected TrackSelection.Definition[] selectTracks(MappedTrackInfo mappedTrackInfo, int[][][] formatSupport) {
        int rendererCount = mappedTrackInfo.getRendererCount();
        TrackSelection.Definition[] definitions = new TrackSelection.Definition[rendererCount];
        String selectedAudioLanguage = null;
        boolean audioSelected = false;
        for (int i = 0; i < rendererCount; i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            int trackType = mappedTrackInfo.getRendererType(i);
            if (trackType == 2) {
                // Picks one fixed track by pixel count alone, even one beyond the renderer's
                // capabilities over a handled one; ExoPlayer ranks tracks within capabilities
                // first, also weighs constraints and bitrate, and may make an adaptive selection.
                definitions[i] = selectVideoTrack(groups, formatSupport[i], parameters);
            } else if (trackType == 1 && !audioSelected) {
                Pair<TrackSelection.Definition, AudioTrackScore> audio =
                        selectAudioTrack(groups, formatSupport[i], 0, parameters, true);
                if (audio != null) {
                    definitions[i] = audio.first;
                    audioSelected = true;
                    selectedAudioLanguage = audio.first.group.getFormat(audio.first.tracks[0]).language;
                }
            } else if (trackType == 3) {
                // The renderers factory puts text after audio, so the audio language is known here.
                Pair<TrackSelection.Definition, TextTrackScore> text =
                        selectTextTrack(groups, formatSupport[i], parameters, selectedAudioLanguage);
                if (text != null) {
                    definitions[i] = text.first;
                }
            }
        }
        for (int i = 0; i < rendererCount; i++) {
            Map<TrackGroupArray, SelectionOverride> overrides = parameters.selectionOverrides.get(i);
            SelectionOverride override = overrides == null ? null : overrides.get(mappedTrackInfo.getTrackGroups(i));
            if (parameters.disabledRenderers.contains(i)) {
                definitions[i] = null;
            } else if (override != null) {
                definitions[i] = new TrackSelection.Definition(mappedTrackInfo.getTrackGroups(i).get(override.groupIndex), override.trackIndex);
            }
        }
        return definitions;
    }

    /** The supported video track with the most pixels. */
    private static TrackSelection.Definition selectVideoTrack(TrackGroupArray groups, int[][] formatSupport, Parameters params) {
        TrackSelection.Definition selection = null;
        int bestPixels = -1;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < groups.get(groupIndex).length; trackIndex++) {
                Format format = groups.get(groupIndex).getFormat(trackIndex);
                if (isSupported(formatSupport[groupIndex][trackIndex], params.exceedRendererCapabilitiesIfNecessary) && format.width * format.height > bestPixels) {
                    bestPixels = format.width * format.height;
                    selection = new TrackSelection.Definition(groups.get(groupIndex), trackIndex);
                }
            }
        }
        return selection;
    }

    /** The best-scored supported audio track, or null. */
    protected Pair<TrackSelection.Definition, AudioTrackScore> selectAudioTrack(TrackGroupArray groups,
            int[][] formatSupport, int mixedMimeTypeAdaptationSupports, Parameters params, boolean enableAdaptiveTrackSelection) {
        // The adaptation arguments are ignored here, so one fixed track is always chosen;
        // ExoPlayer can return an adaptive selection over a group's tracks.
        TrackSelection.Definition selection = null;
        AudioTrackScore bestScore = null;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < groups.get(groupIndex).length; trackIndex++) {
                if (isSupported(formatSupport[groupIndex][trackIndex], params.exceedRendererCapabilitiesIfNecessary)) {
                    AudioTrackScore score = new AudioTrackScore(groups.get(groupIndex).getFormat(trackIndex), params,
                            formatSupport[groupIndex][trackIndex]);
                    if (bestScore == null || score.compareTo(bestScore) > 0) {
                        bestScore = score;
                        selection = new TrackSelection.Definition(groups.get(groupIndex), trackIndex);
                    }
                }
            }
        }
        return selection == null ? null : Pair.create(selection, bestScore);
    }

    /**
     * The best-scored supported text track in the given language, or null: without a language
     * match no subtitles are selected.
     */
    protected Pair<TrackSelection.Definition, TextTrackScore> selectTextTrack(TrackGroupArray groups,
            int[][] formatSupport, Parameters params, String selectedAudioLanguage) {
        TrackSelection.Definition selection = null;
        TextTrackScore bestScore = null;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            for (int trackIndex = 0; trackIndex < groups.get(groupIndex).length; trackIndex++) {
                if (isSupported(formatSupport[groupIndex][trackIndex], params.exceedRendererCapabilitiesIfNecessary)) {
                    TextTrackScore score = new TextTrackScore(groups.get(groupIndex).getFormat(trackIndex), params,
                            formatSupport[groupIndex][trackIndex], selectedAudioLanguage);
                    // Only tracks in the selected audio language qualify here; ExoPlayer's
                    // selector also accepts tracks flagged as default or in a preferred text
                    // language.
                    if (score.languageMatches && (bestScore == null || score.compareTo(bestScore) > 0)) {
                        bestScore = score;
                        selection = new TrackSelection.Definition(groups.get(groupIndex), trackIndex);
                    }
                }
            }
        }
        return selection == null ? null : Pair.create(selection, bestScore);
    }

    /** Handled, or (when allowed) supported beyond the renderer's capabilities (3). */
    protected static boolean isSupported(int formatSupport, boolean allowExceedsCapabilities) {
        return formatSupport == FORMAT_HANDLED || (allowExceedsCapabilities && formatSupport == 3);
    }

    /** Stand-in for DefaultTrackSelector.Parameters. */
    public static final class Parameters {
        /** Whether tracks beyond the renderer's capabilities may be selected. */
        public final boolean exceedRendererCapabilitiesIfNecessary;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private Parameters(boolean exceedRendererCapabilitiesIfNecessary, Set<Integer> disabledRenderers, Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.exceedRendererCapabilitiesIfNecessary = exceedRendererCapabilitiesIfNecessary;
            this.disabledRenderers = disabledRenderers;
            this.selectionOverrides = selectionOverrides;
        }
    }

    /** Stand-in for DefaultTrackSelector.ParametersBuilder. */
    public static final class ParametersBuilder {
        private final boolean exceedRendererCapabilitiesIfNecessary;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private ParametersBuilder(Parameters parameters) {
            exceedRendererCapabilitiesIfNecessary = parameters.exceedRendererCapabilitiesIfNecessary;
            disabledRenderers = new HashSet<>(parameters.disabledRenderers);
            selectionOverrides = copy(parameters.selectionOverrides);
        }

        /** Disables or re-enables a renderer. */
        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        /** Forces a group and track for a renderer while it has these groups. */
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            selectionOverrides.computeIfAbsent(rendererIndex, key -> new HashMap<>()).put(groups, override);
            return this;
        }

        /** Removes the override set for a renderer and these groups. */
        public ParametersBuilder clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides != null) {
                overrides.remove(groups);
            }
            return this;
        }

        private Parameters build() {
            return new Parameters(exceedRendererCapabilitiesIfNecessary, new HashSet<>(disabledRenderers), copy(selectionOverrides));
        }

        private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
                copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
            return copy;
        }
    }

    /** Stand-in for DefaultTrackSelector.SelectionOverride: a group index and a track index. */
    public static final class SelectionOverride {
        private final int groupIndex;
        private final int trackIndex;

        /**
         * Takes one track here; ExoPlayer's SelectionOverride takes any number of track indices
         * and can form an adaptive selection from them.
         */
        public SelectionOverride(int groupIndex, int trackIndex) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }

    /** Scores an audio track: fully supported first, then more channels. */
    protected static final class AudioTrackScore implements Comparable<AudioTrackScore> {
        private final boolean withinRendererCapabilities;
        private final int channelCount;

        /**
         * The parameters are ignored and only support and channel count are scored; ExoPlayer's
         * score also weighs preferred language, default selection flags, sample rate and bitrate.
         */
        public AudioTrackScore(Format format, Parameters parameters, int formatSupport) {
            withinRendererCapabilities = isSupported(formatSupport, false);
            channelCount = format.channelCount;
        }

        @Override
        public int compareTo(AudioTrackScore other) {
            if (withinRendererCapabilities != other.withinRendererCapabilities) {
                return withinRendererCapabilities ? 1 : -1;
            }
            return Integer.compare(channelCount, other.channelCount);
        }
    }

    /** Scores a text track: the selected language first, then fully supported. */
    protected static final class TextTrackScore implements Comparable<TextTrackScore> {
        private final boolean languageMatches;
        private final boolean withinRendererCapabilities;

        public TextTrackScore(Format format, Parameters parameters, int formatSupport, String selectedLanguage) {
            languageMatches = format.language != null && format.language.equals(selectedLanguage);
            withinRendererCapabilities = isSupported(formatSupport, false);
        }

        @Override
        public int compareTo(TextTrackScore other) {
            if (languageMatches != other.languageMatches) {
                return languageMatches ? 1 : -1;
            }
            return Boolean.compare(withinRendererCapabilities, other.withinRendererCapabilities);
        }
    }
}
