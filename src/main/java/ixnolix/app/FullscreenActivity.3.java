package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.h0;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.adapter.HistoryAdapter;
import ixnolix.app.adapter.TrackAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.Channel;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.Logger;
import ixnolix.app.common.VideoUrlResolver;
import ixnolix.app.epg.LocalEpg;

public class FullscreenActivity extends Activity {

    private static final n bandwidthMeter = new n();
    private d_2.f_2 trackSelection;
    private int selectedChannelIndex;
    private boolean dimmed;

    private TextView channelNumberText;
    private TextView currentProgramTitle;
    private TextView currentTimeLabel;
    private TextView clockText;
    private TextView statusText;
    private TextView epgTimeText;
    private TextView countdownView;
    private TextView descriptionText;

    private ListView channelListView2;
    private ListView audioList;

    private ImageView channelIcon;
    private ImageView channelIcon2;

    private RelativeLayout controlLayout;
    private RelativeLayout infoLayout;

    private ProgressBar loadingBar;
    private ProgressBar loadingBar2;

    private LinearLayout infoPanel;

    private boolean isFullscreen;
    private int selectedChannelId;
    private boolean groupMenuVisible;
    private boolean isFavourite;
    private ArrayList<Integer> groupIndexes;
    private int currentGroup2;
    private int groupCount;
    private int channelIndex;
    private String appName2;
    private int channelCount;
    private int firstChannelPos;
    private int fadeDelay;

    private TextView focusedItemText;

    private Handler mainHandler;
    private Handler delayHandler;

    private Runnable hideRunnable;
    private Runnable infoMarquee;
    private Runnable groupMenuHideTask;
    private Runnable modeSwitchRunnable;
    private Runnable archiveRunnable;
    private Runnable hideInfoRunnable;

    private LinearLayout audioListContainer;

    private int previousChannel;

    private t0 player;
    private d_2 trackSelector;
    private d0 mediaSource;
    private d0 backupSource;
    private j.a dataSourceFactory;

    private ArrayList<Channel> subtitleTracks;
    private ArrayList<Channel> audioTracks;

    private int archiveMinute;

    private JSONArray channels;
    private String channelNumber;
    private String channelPos;
    private int archiveSecond;
    private String pendingChannel;
    private HashMap<Integer, String> channelNames;

    private String currentGroup;
    private int lastChannelIndex2;

    private Display.Mode[] displayModes;
    private ArrayList<Integer> modeIds;
    private Display.Mode currentMode2;

    private Display display;

    private int currentModeIndex;
    private int lastModeIndex;

    private com.google.android.gms.analytics.j tracker;

    private MediaSession mediaSession;

    private int displayHeight;

    private String keepContentValue;
    private String lastSelectedKey;

    public static String selectedChannel = null;
    public static String cachedEpgKey = null;
    private AsyncTask loadTask;

    public class SourceGroup {
        public String[] names;
        public Uri[] uris;
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void ... vPart) {
            // A task cancelled before it starts skips the archive fetch but still reports true.
            if (!isCancelled()) {
                fetchEpgArchive2();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer ... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            populateEpgList(epgList);
            arcDateText.setVisibility(View.VISIBLE);
        }
    }

    private class EpgLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... vPart) {
            // The local EPG is read before the channel list is loaded, and favourites are merged
            // into channels before parsing, so parsing sees the merged list.
            LocalEpg.read("epgData");
            delayHandler.post(epgRefreshTask);

            loadChannelList();
            FavouritesMerger.mergeFavourites(channels, favorites);
            parseChannels();
            return "Channels loaded";
        }

        @Override
        protected void onPreExecute() { }

        /**
         * Settings and sorting run on the UI thread after the background load, and channelsLoaded2
         * is set only once everything is ready, before the channel view is shown.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ensureDefaultPlaylist();
            loadSettings();
            sortChannels();
            channelsLoaded2 = true;
            showChannelView();
        }
    }

    private void showChannelList3() {
        clearChannelState();
        loadTrackInfo();
        // The panel is not shown at all when the stream exposes no audio tracks.
        if (audioTracks.size() == 0) return;
        hideExitConfirm();
        audioListContainer.setVisibility(View.VISIBLE);

        final TrackAdapter adapter = new TrackAdapter(audioTracks, subtitleTracks);

        audioList.setAdapter(adapter);

        // With at most one audio track and no subtitles there is nothing to pick, so an empty
        // StateListDrawable hides the selection highlight.
        if (audioTracks.size() <= 1 && subtitleTracks.size() < 1) {
            audioList.setSelector(new StateListDrawable());
        } else {
            updatePlayPos();
            updateSubsKey();
            audioList.setSelector(R.drawable.list_selector);

            if (selectedChannel != null) {
                for (int i = 0; i < audioTracks.size(); i++) {
                    if (selectedChannel.equals(audioTracks.get(i).b())) {
                        selectedChannelIndex = i;
                    }
                }
            }

            if (cachedEpgKey != null) {
                for (int i = 0; i < subtitleTracks.size(); i++) {
                    // A key containing "off" points the selection one row past the last subtitle,
                    // which is where the "off" entry sits; any other key must match a subtitle
                    // name exactly.
                    if (cachedEpgKey.contains("off")) {
                        archiveMinute = audioTracks.size() + i + 1;
                    } else if (cachedEpgKey.equals(subtitleTracks.get(i).b())) {
                        archiveMinute = audioTracks.size() + i;
                    }
                }
            }

            // archiveSecond records which kind of track was last chosen (1 for audio, 3 for
            // subtitles), so the panel opens with the cursor on that row; the offsets 2 and 1 skip
            // the header rows above each section.
            if (archiveSecond != 1) {
                audioList.setSelection(archiveMinute + 2);
            } else {
                audioList.setSelection(selectedChannelIndex + 1);
            }
        }

        audioList.requestFocus();

        audioList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Navigation, confirm and volume keys are left to the list itself
                switch (keyCode) {
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 25:
                    case 52:
                    case 66:
                    case 111:
                    case 160:
                    case 164:
                        return false;
                    default:
                        break;
                }
                // Actions run on key release, so a press that started elsewhere does not trigger
                // them, while the matching key-down is still consumed below.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 4:
                        case 30:
                        case 67:
                        case 97:
                            hideTrackPanel();
                            return true;
                        case 96:
                        case 106:
                        case 107: {
                            int type = VideoUrlResolver.getFirstField(getItemNameAt(audioList.getSelectedItemPosition()));

                            // A type-1 (audio) row switches the track only when it is not the
                            // current one; position - 1 removes the single header row above the
                            // audio entries, and a list of 2 rows or fewer has no alternative
                            // audio to choose.
                            if (type == 1 && audioList.getCount() > 2 && audioList.getSelectedItemPosition() != selectedChannelIndex + 1) {
                                selectAudioTrack(getItemNameAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
                                adapter.notifyDataSetChanged();
                            } else if (type == 3 && audioList.getSelectedItemPosition() != archiveMinute + 2) {
                                selectSubtitleTrack(getItemNameAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
                                adapter.notifyDataSetChanged();
                            } else {
                                archiveSecond = type;
                                hideTrackPanel();
                            }
                            return true;
                        }
                        default:
                            return true;
                    }
                }
                switch (keyCode) {
                    case 21:
                        // Left and right jump by the full item count, which moveTrackSelection
                        // clamps to the first or last row.
                        moveTrackSelection(audioList, audioList.getCount() * -1);
                        return true;
                    case 22:
                        moveTrackSelection(audioList, audioList.getCount());
                        return true;
                    case 46:
                    case 84:
                    case 89:
                    case 102:
                    case 175:
                    case 183:
                    case 222:
                    case 999999999:
                        hideTrackPanel();
                        return true;
                    default:
                        return true;
                }
            }
        });

        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int type = VideoUrlResolver.getFirstField(getItemNameAt(position));
                if (type == 1 && audioList.getCount() > 2 && position != selectedChannelIndex + 1) {
                    selectAudioTrack(getItemNameAt(position), position - 1);
                    adapter.notifyDataSetChanged();
                } else if (type == 3 && position != archiveMinute + 2) {
                    selectSubtitleTrack(getItemNameAt(position), position - 2);
                    adapter.notifyDataSetChanged();
                } else {
                    archiveSecond = type;
                    hideTrackPanel();
                }
            }
        });
    }

    private void hideControls() {
        // When the info panel is open inside the info layout, only the panel is closed and focus
        // returns to the controls; the layout itself is hidden only on a later call.
        if (infoLayout.getVisibility() == View.VISIBLE &&
                infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
            controlLayout.requestFocus();
        } else if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        }
        // Pending hide callbacks are cancelled so they do not run after the controls are already
        // hidden.
        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(hideInfoRunnable);
    }

    private void prepareLiveLayout() {
        buildArchiveUrl();
        initPlayer();

        // The connecting spinner is shown only when the info layout is hidden, so it does not
        // overlap the info panel.
        if (infoLayout.getVisibility() == View.GONE && loadingBar2.getVisibility() == View.GONE) {
            loadingBar2.setVisibility(View.VISIBLE);
        }
        statusText.setText(getResources().getText(R.string.connecting));
    }


    private void hideTrackPanel() {
        audioListContainer.setVisibility(View.GONE);
        focusPlayerIfVisible();
    }

    public static void hideKeyboard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                ctx.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void saveAudioTrack(String string) {
        // External channels ("ext") are keyed by channelPos, all others by channelNumber, so each
        // channel keeps its own saved audio choice.
        FileStorage.writeFile("audio-" + ((channelNumber.equals("ext")) ? channelPos : channelNumber), string);
    }

    /**
     * Only moves the selection when the step reaches past either end, clamping to the first or
     * last item; a step that stays inside the list changes nothing here.
     */
    private void moveTrackSelection(ListView list, int dpad) {
        if (list.getSelectedItemPosition() + dpad >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if (list.getSelectedItemPosition() + dpad <= 0) {
            list.setSelection(0);
        }
    }

    private void showChannelPanel() {
        hideExitConfirm();
        previousChannel = channelIndex;

        channelNames.clear();

        // Index 0 of groupIndexes is skipped, so the panel lists only the remaining entries, keyed
        // by their channel index.
        for (int i = 1; i < groupIndexes.size(); i++) {
            JSONObject channel = channels.optJSONObject(groupIndexes.get(i));
            channelNames.put(groupIndexes.get(i), channel.optString("chName"));
        }

        channelListView2.setVisibility(View.VISIBLE);
        HistoryAdapter adapter = new HistoryAdapter(channelNames);
        channelListView2.setAdapter(adapter);

        channelListView2.setSelection(0);
        channelListView2.requestFocus();
        selectedChannelId = getItemIdAt(channelListView2.getSelectedItemPosition());

        channelListView2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Navigation, confirm and volume keys are left to the list itself
                switch (keyCode) {
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 25:
                    case 52:
                    case 66:
                    case 111:
                    case 160:
                    case 164:
                        // Any navigation key cancels the pending auto-hide, so the panel stays
                        // open while the user is moving through it.
                        mainHandler.removeCallbacks(groupMenuHideTask);
                        return false;
                    default:
                        break;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 21:
                            // Left only scrolls once it has been released inside the panel
                            groupMenuVisible = true;
                            return true;
                        case 96:
                        case 106:
                        case 107:
                            hideChannelPanel();
                            selectChannel(getItemIdAt(channelListView2.getSelectedItemPosition()));
                            return true;
                        case 4:
                        case 30:
                        case 67:
                        case 97:
                            mainHandler.removeCallbacks(groupMenuHideTask);
                            hideChannelPanel();
                            return true;
                        default:
                            return true;
                    }
                }
                switch (keyCode) {
                    case 21:
                        // Left is ignored until groupMenuVisible has been set by a left key
                        // released inside the panel, so the press that opened the panel does not
                        // also scroll it.
                        if (groupMenuVisible) {
                            moveChannelSelection(channelListView2, channelListView2.getCount() * -1);
                            mainHandler.removeCallbacks(groupMenuHideTask);
                        }
                        return true;
                    case 22:
                        moveChannelSelection(channelListView2, channelListView2.getCount());
                        mainHandler.removeCallbacks(groupMenuHideTask);
                        return true;
                    // These keys step one row down, wrapping from the last row to row 0, and
                    // re-arm the 1500 ms auto-hide so repeated presses keep the panel open.
                    case 31:
                    case 229: {
                        mainHandler.removeCallbacks(groupMenuHideTask);
                        mainHandler.postDelayed(groupMenuHideTask, 1500);
                        Integer pos = channelListView2.getSelectedItemPosition();
                        pos++;
                        if (pos > channelListView2.getCount() - 1) {
                            pos = 0;
                        }
                        channelListView2.setSelection(pos);
                        selectedChannelId = getItemIdAt(pos);
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });

        channelListView2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (epgTimeText != null) {
                    epgTimeText.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (view != null) {
                    focusedItemText = view.findViewById(R.id.historyItem);
                    mainHandler.removeCallbacks(infoMarquee);
                    // The marquee starts only when the focused row's text is ellipsized, after 600
                    // ms; the previously focused row is set back to end-ellipsis first.
                    if (focusedItemText != null && focusedItemText.getLayout() != null && focusedItemText.getLayout().getEllipsisCount(1) > 0) {
                        mainHandler.postDelayed(infoMarquee, 600);
                    }
                    epgTimeText = focusedItemText;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        channelListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                hideChannelPanel();
                selectChannel(getItemIdAt(position));
            }
        });
    }

    private void selectAudioTrack(String string, Integer audioPosition) {
        Integer rendererIndex = VideoUrlResolver.getSecondField(string);
        Integer trackType = VideoUrlResolver.getThirdField(string);
        // The selection override is applied to renderer 1 for the current mediaSource and then
        // cleared with b(1, ...) and applied again; a NullPointerException from the selector is
        // logged instead of propagated.
        trackSelection = new d_2.f_2(rendererIndex, trackType);
        d_2.e_2 parameters = trackSelector.m();
        parameters.e(1, mediaSource, trackSelection);
        try {
            trackSelector.M(parameters);
            parameters.b(1, mediaSource);
            trackSelector.M(parameters);
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }
        // The chosen audio track is remembered for the panel cursor and written to storage under
        // the channel's key.
        archiveSecond = 1;
        selectedChannel = string;
        selectedChannelIndex = audioPosition;
        saveAudioTrack(string);
    }

    private j.a buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((App) getApplication()).createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void hideChannelPanel() {
        channelListView2.setVisibility(View.GONE);
        focusPlayerIfVisible();
    }

    private void switchDisplayMode(int playIndex, Boolean homeCheck) {
        // Display modes can only be requested on API level 23 and up, or on Fire TV devices.
        if (h0.a >= 23 || App.isFireTv) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            delayHandler.removeCallbacks(modeSwitchRunnable);
            // With homeCheck set, the switch is not done now; it is deferred 1200 ms through
            // modeSwitchRunnable, and any earlier pending switch is cancelled first.
            if (homeCheck) {
                displayHeight = 1;
                delayHandler.postDelayed(modeSwitchRunnable, 1200);
            } else {
                try {
                    displayHeight = 0;
                    currentMode2 = display.getMode();

                    // Indexes 0 and 1 select no explicit mode, so the stored currentModeIndex is
                    // restored; from 2 upward, index - 2 selects an entry of modeIds, e.g.
                    // playIndex 4 picks modeIds.get(2).
                    if (playIndex - 2 < 0) {
                        int currentIndex = lastChannelIndex2;
                        if (currentIndex != currentModeIndex) {
                            params.preferredDisplayModeId = modeIds.get(currentModeIndex);
                            window.setAttributes(params);
                            currentMode2 = displayModes[currentModeIndex];
                            lastModeIndex = currentModeIndex;
                            lastChannelIndex2 = currentModeIndex;
                        }
                    } else {
                        // The window attributes are rewritten only when the requested mode differs
                        // from the active one, which avoids needless display mode changes.
                        if (modeIds.get(playIndex - 2) != currentMode2.getModeId()) {
                            params.preferredDisplayModeId = modeIds.get(playIndex - 2);
                            window.setAttributes(params);
                            currentMode2 = displayModes[playIndex - 2];
                        }
                    }
                    delayHandler.removeCallbacks(modeSwitchRunnable);
                } catch (NullPointerException ex) {
                    Logger.logError(ex);
                }
            }
        }
    }

    private com.google.android.exoplayer2.source.t createMediaSource2(
            Uri uri, String overrideExtension) {
        // An explicit extension takes precedence over the type inferred from the URI; any type
        // other than 0 to 3 throws IllegalStateException.
        int type;
        if (TextUtils.isEmpty(overrideExtension)) {
            type = h0.R(uri);
        } else {
            type = h0.S("." + overrideExtension);
        }
        switch (type) {
            // The DASH and SmoothStreaming manifests are loaded through a factory built without
            // the bandwidth meter, while media chunks go through dataSourceFactory.
            case 0:
                return new DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.g_2.a(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case 1:
                return new SsMediaSource.Factory(
                        new com.google.android.exoplayer2.source.smoothstreaming.b.a(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case 2:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case 3:
                return new w.a(dataSourceFactory)
                        .a(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Same clamping as moveTrackSelection: a step that stays inside the list leaves the selection
     * alone.
     */
    private void moveChannelSelection(ListView list, int dpad) {
        if (list.getSelectedItemPosition() + dpad >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if (list.getSelectedItemPosition() + dpad <= 0) {
            list.setSelection(0);
        }
    }

    private void saveSubtitleTrack(String string) {
        // Uses the same per-channel key scheme as saveAudioTrack, with a "subs-" prefix.
        FileStorage.writeFile("subs-" + ((channelNumber.equals("ext")) ? channelPos : channelNumber), string);
    }

    /**
     * Computes the channel range [firstChannelPos, fadeDelay) for the current group from the "pos"
     * fields in channels[0]; the last group ends at channelCount.
     */
    private void updateNewItemRange() {
        if (currentGroup2 > 0) {
            isFavourite = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optBoolean("new");
        } else {
            isFavourite = false;
        }
        if (currentGroup2 > 0) {
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optInt("pos");
            if (currentGroup2 == groupCount) {
                fadeDelay = channelCount;
            } else {
                fadeDelay = channels.optJSONArray(0).optJSONObject(currentGroup2).optInt("pos");
            }
        } else if (!isFavourite) {
            firstChannelPos = 0;
            fadeDelay = channelCount;
            for (int i = 0; i < groupCount; i++) {
                boolean newChannelFlag = channels.optJSONArray(0).optJSONObject(i).optBoolean("new");
                if (newChannelFlag) {
                    fadeDelay = channels.optJSONArray(0).optJSONObject(i).optInt("pos");
                    break;
                }
            }
        } else {
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optInt("pos");
            if (currentGroup2 == groupCount) {
                fadeDelay = channelCount;
            } else {
                fadeDelay = channels.optJSONArray(0).optJSONObject(currentGroup2).optInt("pos");
            }
        }
    }

    private void openSettings() {
        // A "Launch"/"Settings" analytics event is sent before the settings screen opens.
        com.google.android.gms.analytics.j analyticsTracker = tracker;
        com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
        event.d("Launch");
        event.c("Settings");
        analyticsTracker.H0(event.a());
        Intent settingsIntent = new Intent(this, NoListActivity.class);
        startActivity(settingsIntent);
    }

    private void selectSubtitleTrack(String string, Integer subsPosition) {
        d_2.e_2 parameters = trackSelector.m();
        // "3-off" disables renderer 3 instead of selecting a track; any other key re-enables it
        // with the chosen track from backupSource.
        if (string.equals("3-off")) {
            parameters.d(3, true);
            try {
                trackSelector.M(parameters);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            archiveSecond = 1;
        } else {
            Integer textRenderer = VideoUrlResolver.getSecondField(string);
            Integer whichTrack = VideoUrlResolver.getThirdField(string);
            trackSelection = new d_2.f_2(textRenderer, whichTrack);
            parameters.e(3, backupSource, trackSelection);
            parameters.d(3, false);
            try {
                trackSelector.M(parameters);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            archiveSecond = 3;
        }
        cachedEpgKey = string;
        archiveMinute = subsPosition;
        saveSubtitleTrack(string);
    }

    private void clearInfoViews() {
        currentProgramTitle.setText("");
        clockText.setText("");
        descriptionText.setText("");
        currentTimeLabel.setText("");
        countdownView.setText("");

        loadingBar.setProgress(0);
        loadingBar.setVisibility(View.GONE);
        channelIcon2.setBackgroundColor(Color.TRANSPARENT);
    }

}
