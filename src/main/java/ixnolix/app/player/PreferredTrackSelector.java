/*
 * Overrides ExoPlayer's DefaultTrackSelector audio and text choices so that they follow a track
 * chosen earlier, kept as a string key in static fields of FullscreenActivity. When a key is
 * present, each method scores every supported track only to obtain a score to return, then builds
 * the selection from the group and track indices parsed out of the key, and writes a normalised
 * key back. When no key is present, it records a default key and delegates to the base class. The
 * shared static keys are read and rewritten on each selection pass, so any change made to them
 * takes effect on the next pass.
 */
package ixnolix.app.player;

import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.Assertions;

import ixnolix.app.FullscreenActivity;
import ixnolix.app.common.VideoUrlResolver;

public class PreferredTrackSelector extends DefaultTrackSelector {
    @Override
    protected Pair<TrackSelection.Definition, AudioTrackScore> selectAudioTrack(
            TrackGroupArray groups, int[][] formatSupport, int mixedMimeTypeSupport, Parameters params, boolean enableAdaptiveTrackSelection) {
        // The key is read once here; later steps overwrite FullscreenActivity.audioTrackKey.
        String audioTrackKey = FullscreenActivity.audioTrackKey;

        if (audioTrackKey != null) {
            int preferredGroupIndex = 0;
            int preferredTrack = 0;
            AudioTrackScore selectedCandidate = null;

            // Finds the best-scored supported track. Its score is returned together with the
            // stored choice, even when that choice is in a different group; a stored group or
            // track that is not there gives group 0 or track 0.
            for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
                TrackGroup trackGroup = groups.get(groupIndex);
                int[] trackFormatSupport = formatSupport[groupIndex];

                for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
                    if (isSupported(trackFormatSupport[trackIndex], params.exceedRendererCapabilitiesIfNecessary)) {
                        Format format = trackGroup.getFormat(trackIndex);
                        AudioTrackScore candidate = new AudioTrackScore(format, params, trackFormatSupport[trackIndex]);
                        if (selectedCandidate == null || candidate.compareTo(selectedCandidate) > 0) {
                            selectedCandidate = candidate;
                        }
                    }
                }
            }

            // Stored selection has the form "1-group-track"
            Integer storedGroup = VideoUrlResolver.getSecondField(audioTrackKey);
            Integer storedTrack = VideoUrlResolver.getThirdField(audioTrackKey);
            TrackGroup preferredGroup = null;

            // Falls back to the first group when the stored group is not found
            for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
                // Trace: with storedGroup 2 and three groups, passes 0 and 1 set group 0, then
                // pass 2 takes group 2, sets the index and breaks. With storedGroup 5, every pass
                // sets group 0, and both preferredGroupIndex and preferredTrack stay 0.
                if (groupIndex != storedGroup){
                    preferredGroup = groups.get(0);
                } else {
                    preferredGroup = groups.get(groupIndex);

                    // preferredTrack becomes storedTrack only when it lies between 0 and the group
                    // length minus one; for example, storedTrack 3 in a two-track group leaves
                    // track 0.
                    for (int trackIndex = 0; trackIndex < preferredGroup.length; ++trackIndex) {
                        if (trackIndex == storedTrack) {
                            preferredTrack = trackIndex;
                        }
                    }

                    preferredGroupIndex = groupIndex;
                    break;
                }
            }

            // preferredGroup stays null only when groups is empty, because every loop pass assigns
            // it.
            if (preferredGroup != null) {
                // With a single group the key is cleared. The next pass then takes the else
                // branch, which writes no key when there is one group and uses the base selection.
                if (groups.length > 1) {
                    FullscreenActivity.audioTrackKey = "1-" + preferredGroupIndex + "-" + preferredTrack;
                } else {
                    FullscreenActivity.audioTrackKey = null;
                }
                TrackSelection.Definition selections = new TrackSelection.Definition(preferredGroup, preferredTrack);
                // selectedCandidate stays null when no track passed isSupported, and in that case
                // checkNotNull throws.
                Assertions.checkNotNull(selectedCandidate);
                return Pair.create(selections, selectedCandidate);
            } else {
                return null;
            }

        } else {
            // The base call always passes false for adaptive selection, whatever
            // enableAdaptiveTrackSelection holds.
            if (groups.length > 1) {
                FullscreenActivity.audioTrackKey = "1-0-0";
            }

            return super.selectAudioTrack(
                    groups, formatSupport, mixedMimeTypeSupport, params, false);
        }
    }

    @Override
    protected Pair<TrackSelection.Definition, TextTrackScore> selectTextTrack(
            TrackGroupArray groups, int[][] formatSupport, Parameters params, String selectedLanguage) {
        String subtitleTrackKey = FullscreenActivity.subtitleTrackKey;

        // A key containing "off" is treated the same as no key, so the base class makes the
        // choice.
        if (subtitleTrackKey != null && !subtitleTrackKey.contains("off")) {
            TrackGroup preferredGroup = null;
            int preferredTrack = 0;
            TextTrackScore selectedCandidate = null;

            for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
                TrackGroup trackGroup = groups.get(groupIndex);
                int[] trackFormatSupport = formatSupport[groupIndex];

                for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
                    if (isSupported(trackFormatSupport[trackIndex], params.exceedRendererCapabilitiesIfNecessary)) {
                        Format format = trackGroup.getFormat(trackIndex);
                        TextTrackScore candidate = new TextTrackScore(format, params, trackFormatSupport[trackIndex],
                                selectedLanguage);

                        if (selectedCandidate == null || candidate.compareTo(selectedCandidate) > 0) {
                            preferredGroup = trackGroup;
                            selectedCandidate = candidate;
                        }
                    }
                }
            }

            // Stored selection has the form "3-group-track"
            Integer storedGroup = VideoUrlResolver.getSecondField(subtitleTrackKey);
            Integer storedTrack = VideoUrlResolver.getThirdField(subtitleTrackKey);
            int preferredGroupIndex = 0;

            // Falls back to the first group when the stored group is not found
            for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
                // preferredGroupIndex stays 0 when falling back, matching group 0.
                if (groupIndex != storedGroup){
                    preferredGroup = groups.get(0);
                } else {
                    preferredGroupIndex = groupIndex;
                    preferredGroup = groups.get(groupIndex);

                    for (int trackIndex = 0; trackIndex < preferredGroup.length; ++trackIndex) {
                        if (trackIndex == storedTrack) {
                            preferredTrack = trackIndex;
                        }
                    }
                    break;
                }
            }

            if (preferredGroup != null) {
                // Unlike the audio key, this key is rewritten even when there is only one group.
                FullscreenActivity.subtitleTrackKey = "3-" + preferredGroupIndex + "-" + preferredTrack;
                TrackSelection.Definition selections = new TrackSelection.Definition(preferredGroup, preferredTrack);
                Assertions.checkNotNull(selectedCandidate);
                return Pair.create(selections, selectedCandidate);
            } else {
                return null;
            }
        } else {
            // "3-off" contains "off", so later passes keep delegating to the base class until some
            // other code replaces the key.
            if (groups.length > 0) {
                FullscreenActivity.subtitleTrackKey = "3-off";
            }
            // The base selection receives null in place of the selectedLanguage argument.
            return super.selectTextTrack(groups, formatSupport, params, null);
        }
    }
}
