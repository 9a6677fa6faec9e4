package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.a1.f_2;
import com.google.android.exoplayer2.source.c0;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.common.Channel;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;
import ixnolix.app.epg.LocalEpg;

public class FullscreenActivity extends Activity {
    private static int arcState;
    public static JSONArray accessRules = new JSONArray();
    public static String audioIdSelected = null;
    public static String selectedSubtitle = null;
    private String archiveUrl;
    private Long archiveStartUtc;
    private int channelCount;
    private Long archiveTime;
    private t0 player;
    private Long lastUtc;
    private Uri streamUri;
    private d_2.f_2 trackSelection;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private String channelPos;
    private int catchUpStep;
    private String currentChannelNumber;
    private String currentName;
    private f_2.a trackInfo;
    private TextView statusText;
    private String currentUrl;
    private d0 audioGroups;
    private String channelPar;
    private d0 subtitleGroups;
    private ListView channelListView2;
    private String currentArchive;
    private boolean groupMode;
    private String currentChannelKey;
    private String channelPosition;
    private String channelUrl2;
    private String channelName;
    private String backupUrl;
    private String cacheKey;
    private String cacheId;
    private boolean overlayLocked;
    private String channelLogoSmall;
    private String archiveId;
    private RelativeLayout fullscreenContainer;
    private String archivePos;
    private String extraInfo;
    private ProgressBar bufferBar;
    private View audioButton;
    private boolean listLoop;
    private RelativeLayout infoLayout;
    private JSONObject epgData;
    private Display.Mode[] displayModes;
    private Display.Mode currentMode;
    private LinearLayout arcPanel;
    private Integer selectedIndex;
    private ProgressBar progressBar;
    private Display.Mode defaultMode;
    private JSONArray channels;
    private JSONObject currentChannelJson;
    private JSONArray groups;
    private int displayWidth;
    private int displayHeight;
    private JSONObject currentChannelInfo;
    private boolean channelsLoaded = false;
    private boolean connectingMessage = false;
    private boolean infoPinned = false;
    private boolean isRestarting = false;
    private JSONArray favorites = new JSONArray();
    private boolean groupChanged;
    private ArrayList<Integer> groupIndexes;
    private ArrayList<Channel> audioTracks;
    private ArrayList<Channel> subtitleTracks;
    private int audioIndex;
    private int subtitleIndex;
    private int trackRendererIndex;
    private int rowsPerPage;
    private int channelIndex;
    private boolean isDrawing;
    private int groupCount;
    private int currentGroup2;
    private int previousGroup;
    private int archiveResetValue;
    private boolean isLive;
    private Handler delayHandler;
    private Handler mainHandler;
    private Runnable hideStatusRunnable;
    private Runnable liveInfoRunnable;
    private Runnable progressRunnable;
    private Runnable archiveEndRunnable;
    private Runnable liveReturnRunnable;
    private ArrayList<Integer> modeIds;
    private int currentModeIndex;
    private int modeWidth;
    private int modeHeight;
    private boolean archiveActive;
    private int restartCount;
    private boolean retryScheduled;
    private Runnable retryRunnable;
    private String keepContentValue;

    public class StreamSources {
        public Uri[] uris;
        public String[] labels;
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The EPG cache is cleared before the playlist is reloaded, so data from the old list
            // is not reused.
            LocalEpg.remove("epgData");
            // This runs on a background thread, so the loading UI is posted to the main thread.
            mainHandler.post(loadingStartRunnable);
            loadPlaylist();
            FavouritesMerger.merge(channels, favorites);
            loadSavedState();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The placeholder playlist must be in place before the list is built and the selection
            // restored.
            ensureDefaultPlaylist();
            setupChannelList();
            restoreSelection();
            // Set before playback starts, and from then on all keys are let through.
            channelsLoaded = true;
            playStartChannel();
        }

        @Override
        protected void onPreExecute() {}
    }

    /**
     * Removes the selected channel from the favourites, either by its "pos" value or by its
     * "chUrl". It then saves the list, renumbers the rest and refreshes the groups. If reading the
     * selected item fails, nothing changes.
     */
    private void removeFavourite(Boolean byPosition) {
        JSONObject selected;
        try {
            selected = new JSONObject(channelList.getSelectedItem().toString());
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }
        boolean removeByPosition = byPosition;
        Integer position = null;
        int historyIndex = 0;
        if (removeByPosition) {
            position = null;
            for (int i = 0; i < favorites.length(); i++) {
                try {
                    position = Integer.parseInt(selected.optString("pos"));
                } catch (NumberFormatException e) {
                    Logger.logError(e);
                    position = null;
                }
                if (favorites.optJSONObject(i).optString("pos").equals(position.toString())) {
                    favorites.remove(i);
                    break;
                }
            }
        } else {
            String url = selected.optString("chUrl");
            for (int i = 0; i < favorites.length(); i++) {
                if (favorites.optJSONObject(i).optString("chUrl").equals(url)) {
                    try {
                        position = Integer.parseInt(favorites.optJSONObject(i).optString("pos"));
                    } catch (NumberFormatException e) {
                        Logger.logError(e);
                    }
                    favorites.remove(i);
                    break;
                }
            }
        }
        FileStorage.writeFile("favList", favorites.toString());
        if (position != null) {
            // position is an index into channels. It stays null when no favourite matched, and
            // then channels is left alone.
            channels.remove(position);
        }
        if (favorites.length() > 0) {
            // Favourites sit at the end of the channel list; renumber them there.
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favourite = favorites.optJSONObject(i);
                try {
                    // Favourites fill the last slots of channels. With 10 entries and 3 favourites
                    // they get pos and origPos 7, 8 and 9, and favPos 1 to 3.
                    favourite.put("pos", channels.length() - favorites.length() + i);
                    favourite.put("origPos", channels.length() - favorites.length() + i);
                    favourite.put("favPos", i + 1);
                    JSONArray allChannels = channels;
                    // This writes each renumbered favourite back into its slot at the end of the
                    // array, so the list and the favourites array agree.
                    allChannels.put(allChannels.length() - favorites.length() + i, favourite);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            refreshGroups();
            channelAdapter.setData(channels, groups, currentGroup2, favorites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // No favourites left: drop the favourites group entry.
            channels.optJSONArray(0).remove(channels.optJSONArray(0).length() - 1);
            refreshGroups();
            // When removing by position, the list jumps to group 1, because the favourites group
            // no longer exists.
            if (byPosition) {
                openGroup(channelList, channelAdapter, 1);
            } else {
                channelAdapter.setData(channels, groups, currentGroup2, favorites);
                channelAdapter.notifyDataSetChanged();
            }
        }
        // The index steps back after each removal so the element that moves into the freed slot is
        // still checked. Entries equal to the removed position, or beyond channelCount, are
        // dropped.
        for (; historyIndex < groupIndexes.size(); historyIndex++) {
            if (groupIndexes.get(historyIndex).equals(position) || groupIndexes.get(historyIndex).intValue() > channelCount) {
                groupIndexes.remove(historyIndex);
                historyIndex--;
            }
        }
    }

    /**
     * Switches to archive playback. The stream URL gets the start time (utc) and the current time
     * (lutc) in epoch seconds, and the player is restarted on that URL.
     */
    private void startArcPlayback(int offset) {
        Logger.logMessage("arcLaunch");
        lastUtc = System.currentTimeMillis() / 1000L;
        arcState = 1;
        mainHandler.removeCallbacks(liveInfoRunnable);
        // A non-zero offset keeps the accumulated archiveResetValue, so playback starts that many
        // seconds after archiveTime. Zero clears it and starts exactly at archiveTime.
        if (offset != 0) {
            archiveStartUtc = archiveTime + archiveResetValue;
        } else {
            archiveResetValue = 0;
            archiveStartUtc = archiveTime;
        }
        prepareArchive();
        if (currentUrl.contains("?")) {
            archiveUrl = currentUrl + "&utc=" + archiveStartUtc + "&lutc=" + lastUtc;
        } else {
            archiveUrl = currentUrl + "?utc=" + archiveStartUtc + "&lutc=" + lastUtc;
        }
        streamUri = Uri.parse(archiveUrl);
        JSONObject allEpg = LocalEpg.epgData;
        // The EPG is taken from the local cache when it has this channel number. Otherwise it is
        // loaded.
        if (allEpg != null && allEpg.has(currentChannelNumber)) {
            epgData = LocalEpg.getChannelEpg(currentChannelNumber);
        } else {
            loadChannelEpg();
        }
        stopPlayback();
        startPlayback();
        // isDrawing is set by startTimeShift. In that case the archive panel and the resume step
        // are skipped, and the flag is cleared for the next call.
        if (!isDrawing) {
            showArchivePanel();
            resumeArchive();
        }
        isDrawing = false;
        archiveActive = true;
        showInfoBar();
    }

    private Integer getItemIdAt(Integer index) {
        Long id = channelListView2.getAdapter().getItemId(index);
        // Converts the list row id to an Integer, cutting it down to int.
        return id != null ? Integer.valueOf(id.intValue()) : null;
    }

    /**
     * Sorts the channel objects by "origPos" and writes them back from index 1. This resets "pos"
     * to "origPos" and renumbers "favPos" from 1 in the new order.
     */
    private void restoreOriginalOrder() {
        ArrayList list = new ArrayList<>();
        // Start at 1, because index 0 holds the group array, not a channel.
        for (int i = 1; i < channels.length(); i++) {
            try {
                list.add(channels.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                int firstPos;
                int secondPos;
                try {
                    firstPos = first.getInt("origPos");
                    secondPos = second.getInt("origPos");
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    // A missing or invalid origPos counts as equal, so the sort keeps going
                    // instead of failing.
                    return 0;
                }
                // Subtraction is enough here because positions are small non-negative list
                // indexes.
                return firstPos - secondPos;
            }
        });
        int favouriteCount = 0;
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject channel = (JSONObject) list.get(i);
                channel.put("pos", ((JSONObject) list.get(i)).optInt("origPos"));
                // Only entries that already have a favPos count as favourites. They get 1, 2, 3
                // and so on, in sorted order.
                if (!channel.optString("favPos").isEmpty()) {
                    int nextFavourite = favouriteCount + 1;
                    channel.put("favPos", nextFavourite);
                    favouriteCount = nextFavourite;
                }
                // Offset by one so the group array at index 0 is kept.
                channels.put(i + 1, channel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void scrollList(ListView view, int step) {
        // Paging up from the first row, or down from the last row, moves to the neighbouring group
        // only when looping and group mode are both on. Otherwise the selection stays put.
        if (view.getSelectedItemPosition() == 0 && step == rowsPerPage * -1) {
            if (listLoop && groupMode) {
                selectPreviousGroup(view);
            }
        } else if (view.getSelectedItemPosition() == view.getAdapter().getCount() - 1 && step == rowsPerPage) {
            if (listLoop && groupMode) {
                selectNextGroup(view);
            }
        } else if (view.getSelectedItemPosition() + step >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if (view.getSelectedItemPosition() + step < 0) {
            view.setSelection(0);
        } else {
            int target = view.getSelectedItemPosition() + step;
            int height = view.getHeight();
            int rows = rowsPerPage;
            // Keep the selected row near the middle of the list.
            view.setSelectionFromTop(target, height / rows * (rows / 2));
        }
    }

    private boolean updateChannelDisplay() {
        try {
            JSONObject selected = new JSONObject(channelList.getSelectedItem().toString());
            currentChannelNumber = currentChannelKey = selected.optString("chNr");
            channelUrl2 = selected.optString("chUrl");
            channelName = selected.optString("chName");
            channelPosition = selected.optString("pos");
            backupUrl = selected.optString("par");
            cacheId = selected.optString("logo");
            channelLogoSmall = selected.optString("logoSmall");
            this.archiveId = selected.optString("chArc");
            return true;
        } catch (Throwable e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Clears all audio and subtitle choices before a new stream. audioIndex and subtitleIndex of
     * -1 mean nothing is selected.
     */
    private void resetTrackSelection() {
        isRestarting = false;
        audioIdSelected = null;
        audioIndex = -1;
        selectedSubtitle = null;
        subtitleIndex = -1;
        trackRendererIndex = 1;
        audioGroups = null;
        subtitleGroups = null;
        trackSelection = null;
        trackInfo = null;
        audioTracks.clear();
        subtitleTracks.clear();
    }

    private void pauseArchive() {
        Logger.logMessage("arcPause");
        t0 currentPlayer = player;
        if (currentPlayer != null) {
            if (currentPlayer.l()) {
                player.d(false);
            }
            statusText.setText("Paused");
            if (!infoPinned) {
                showInfoBar();
            }
            mainHandler.removeCallbacks(progressRunnable);
        }
    }

    private void resolveCacheKey() {
        if (currentChannelNumber.equals("ext")) {
            // Channels numbered "ext" have no stable number, so their position is used as the key
            // for saved preferences.
            cacheKey = channelPos;
        } else {
            cacheKey = currentChannelNumber;
        }
    }

    private void openAccess() {
        startActivity(new Intent(this, AccessActivity.class));
        // Closes every activity in this task, so back does not return to the player.
        finishAffinity();
    }

    /**
     * Starts archive playback from the current programme's "start1" time. The offset is how many
     * seconds have passed since then. For example, now 1000 and start1 400 give an offset of 600.
     */
    private void startTimeShift() {
        lastUtc = System.currentTimeMillis() / 1000L;
        currentChannelJson = HttpJsonUtil.parseJsonObject(channels.optJSONObject(channelIndex).toString());
        archivePos = channelPos;
        archiveTime = (long) currentChannelInfo.optInt("start1");
        int offset = archiveResetValue = (int) (lastUtc - archiveTime);
        isDrawing = true;
        startArcPlayback(offset);
    }

    private void loadSubtitlePreference() {
        resolveCacheKey();
        if (FileStorage.fileExists("subs-" + cacheKey)) {
            // Subtitles are turned off when the saved value contains "off" or when nothing has
            // been saved.
            if ((selectedSubtitle = FileStorage.readFile("subs-" + cacheKey)).contains("off")) {
                selectedSubtitle = null;
            }
        } else {
            selectedSubtitle = null;
        }
    }

    private void restartPlayback() {
        if (!isRestarting) {
            // The buffer bar and the "Restarting" message only show when no overlay is already
            // visible. On repeated restarts (isRestarting) nothing is shown.
            if (infoLayout.getVisibility() == View.GONE && bufferBar.getVisibility() == View.GONE) {
                bufferBar.setVisibility(View.VISIBLE);
            }
            if (infoLayout.getVisibility() == View.GONE && fullscreenContainer.getVisibility() == View.GONE) {
                showMessage("Restarting");
            } else {
                statusText.setText("Restarting...");
            }
        }
        // The player is always released before a new one is made, even when no message is shown.
        releasePlayer();
        initPlayer();
    }

    private void resumeArchive() {
        t0 currentPlayer = player;
        if (currentPlayer != null && !currentPlayer.l()) {
            player.d(true);
        }
        statusText.setText("Resumed");
        mainHandler.removeCallbacks(progressRunnable);
        // Any queued progress update is removed first, so only one update loop runs.
        mainHandler.post(progressRunnable);
        delayHandler.removeCallbacks(hideStatusRunnable);
        // The status text is hidden 4 s after resuming. Earlier hide requests are cancelled first.
        delayHandler.postDelayed(hideStatusRunnable, 4000L);
    }

    private void collectSubtitleTracks() {
        // Tracks are collected only once per stream. resetTrackSelection empties the list for the
        // next stream.
        if (trackInfo != null && subtitleTracks.size() <= 0) {
            f_2.a info = trackInfo;
            if (info.a > 1) {
                // Renderer 3 holds the text tracks.
                subtitleGroups = info.f(3);
                int group = 0;
                while (true) {
                    d0 groupArray = subtitleGroups;
                    if (group >= groupArray.b) {
                        break;
                    }
                    c0 trackGroup = groupArray.a(group);
                    for (int track = 0; track < trackGroup.b; track++) {
                        String language = trackGroup.a(track).B;
                        String mimeType = trackGroup.a(track).j.replace("application/", "");
                        int trackFlags = trackGroup.a(track).w;
                        // CEA-608 tracks with no language are skipped.
                        if (language != null || !mimeType.equals("cea-608")) {
                            String label;
                            if (language != null) {
                                label = language.toUpperCase();
                            } else {
                                label = mimeType.toUpperCase();
                            }
                            // An empty label becomes "SUB n" with n = group + track + 1. For
                            // example, group 1 and track 0 give "SUB 2".
                            if (label.equals("")) {
                                label = "SUB " + (group + track + 1);
                            }
                            // The track id is "renderer-group-track", with renderer 3 fixed.
                            subtitleTracks.add(new Channel(label, "3-" + group + "-" + track));
                        }
                    }
                    group++;
                }
                // The button icon shows whether any subtitles were found.
                if (subtitleTracks.size() > 0) {
                    audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio_subs);
                    return;
                }
                audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio);
                return;
            }
        }
    }

    /**
     * Runs only while arcState is 1. Each call cancels both pending callbacks, so only one of them
     * is queued at a time.
     */
    private void checkArchiveEnd() {
        if (arcState == 1) {
            lastUtc = System.currentTimeMillis() / 1000L;
            delayHandler.removeCallbacks(liveReturnRunnable);
            delayHandler.removeCallbacks(archiveEndRunnable);
            long now = lastUtc;
            long start = archiveTime;
            int offset = archiveResetValue;
            // While the archive position (start + offset) is still behind now, the offset grows by
            // catchUpStep + 1 seconds and the check runs again after 1 s. For example, a
            // catchUpStep of 4 adds 5 s per tick.
            if (now > start + offset) {
                archiveResetValue = offset + (catchUpStep + 1);
                isLive = false;
                delayHandler.postDelayed(archiveEndRunnable, 1000L);
            } else {
                // Caught up with the live stream.
                streamUri = Uri.parse(archiveUrl = currentUrl);
                isLive = true;
                delayHandler.postDelayed(liveReturnRunnable, 1000L);
                mainHandler.removeCallbacks(progressRunnable);
                mainHandler.postDelayed(progressRunnable, 1000L);
                statusText.setText("Live");
            }
            showInfoBar();
        }
    }

    private boolean readCurrentChannel() {
        boolean found = false;
        try {
            Object selectedItem = channelList.getSelectedItem();
            if (selectedItem != null) {
                JSONObject selected = new JSONObject(selectedItem.toString());
                currentUrl = selected.optString("chUrl");
                currentName = selected.optString("chName");
                channelPos = selected.optString("pos");
                channelPar = selected.optString("par");
                currentArchive = selected.optString("chArc");
                found = true;
            }
            return found;
        } catch (JSONException e) {
            Logger.logError(e);
            return false;
        }
    }

    private void togglePause() {
        t0 currentPlayer = player;
        if (currentPlayer != null) {
            if (currentPlayer.l()) {
                pauseArchive();
            } else {
                resumeArchive();
            }
        }
    }

    /**
     * Finds the first group whose "pos" is not below channelIndex. If none matches, currentGroup2
     * ends at groups.length(). This is skipped when the current group is 0 or there are no groups.
     * groupChanged is only ever set here, never cleared.
     */
    private void updateCurrentGroup() {
        if ((previousGroup = currentGroup2) != 0 && groups.length() != 0) {
            int group = 1;
            while (group < groups.length()) {
                // Group entries live in the array at channels index 0. Their "pos" marks where the
                // group sits in the channel list.
                if (channelIndex <= channels.optJSONArray(0).optJSONObject(group).optInt("pos")) {
                    currentGroup2 = group;
                    break;
                }
                group++;
                currentGroup2 = group;
            }
            // The chosen group is saved so it can be restored on the next start.
            FileStorage.writeFile("currentGroup", Integer.toString(currentGroup2));
        }
        if (currentGroup2 != previousGroup) {
            groupChanged = true;
        }
    }

    private void selectLast(ListView view) {
        view.setSelection(view.getCount() - 1);
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    public void ensureDefaultPlaylist() {
        JSONArray allChannels = channels;
        // A length of 1 or less means there are no channels after the group array. A placeholder
        // group and channel are put in so the list and the counters are never empty.
        if (allChannels == null || allChannels.length() <= 1) {
            JSONArray defaultGroup = new JSONArray();
            JSONObject mainEntry = new JSONObject();
            JSONObject defaultChannel = new JSONObject();
            try {
                mainEntry.put("name", "Playlist Error!");
                mainEntry.put("pos", 0);
                defaultChannel.put("chName", "Check your playlist!");
                defaultChannel.put("chNr", "ext");
                defaultChannel.put("chUrl", "Check_your_playlist_URL");
                defaultChannel.put("gr", "Playlist Error!");
                defaultChannel.put("par", "");
                defaultChannel.put("pos", 1);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            try {
                defaultGroup.put(0, mainEntry);
                channels.put(0, defaultGroup);
                channels.put(1, defaultChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            // Index, count and group all point at the single placeholder channel.
            channelIndex = 1;
            channelCount = 1;
            groupCount = 1;
            currentGroup2 = 1;
        }
    }

    /**
     * Clears the restart counter and flags, and cancels any pending retry.
     */
    public void resetRetry() {
        restartCount = 0;
        isRestarting = false;
        retryScheduled = false;
        mainHandler.removeCallbacks(retryRunnable);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Until the channels are loaded only a few keys get through.
        if (!channelsLoaded && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B
                && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_DEL) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void loadZapType() {
        // Without a saved zapType, the value defaults to "0".
        if (FileStorage.fileExists("zapType")) {
            keepContentValue = FileStorage.readFile("zapType");
        } else {
            keepContentValue = "0";
        }
    }
}
