/*
 * Runs a full-screen TV player in one activity. EpgLoadTask fetches the guide, the channel list
 * and the favourites off the UI thread; then showChannelView, playChannel and initPlayer turn the
 * channel at channelIndex into an ExoPlayer stream. The channels array keeps the group array at
 * index 0 and channel objects at indices 1 to channelCount, so a channel's "pos" doubles as its
 * array index, and currentGroup counts groups from 1 with 0 meaning all channels. The static
 * arcState switches between live playback (0) and catch-up playback (1): in catch-up,
 * startArcPlayback adds utc and lutc parameters to the URL and archiveRunnable advances
 * archiveResetValue once a second. Keys are split over onKeyDown, onKeyUp and onKeyLongPress,
 * which share firstPress to tell a short press from a held key, while each panel installs its own
 * key listener. Settings, timers, favourites, volume and per-channel track and aspect choices live
 * in small named files through FileStorage.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.adapter.EpgAdapter;
import ixnolix.app.adapter.GroupAdapter;
import ixnolix.app.adapter.HistoryAdapter;
import ixnolix.app.adapter.MenuToolsAdapter;
import ixnolix.app.adapter.SettingsAdapter;
import ixnolix.app.adapter.TrackAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.Channel;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;
import ixnolix.app.common.VideoUrlResolver;
import ixnolix.app.epg.LocalEpg;
import ixnolix.app.epg.XmltvParser;
import ixnolix.app.player.PreferredTrackSelector;

/**
 * Every panel is a view inside this one layout: the channel, group, EPG, track and history lists,
 * the settings, the tools menu and the PIN field. Opening a panel means hiding the others and
 * moving focus. The key listeners attached to the lists return false for the keys they leave to
 * ListView's own navigation.
 */
public class FullscreenActivity extends Activity {

    /**
     * Two parallel arrays of equal length, filled by buildSourceGroup, so uris[a] and names[a]
     * describe the same channel. launchExternalPlayer hands them to the external player as the
     * "video_list" and "video_list.name" extras.
     */
    public class SourceGroup {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Runs fetchArchiveForList off the UI thread, then fills epgList and shows the archive date on
     * the UI thread.
     */
    private class ListLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(Void... paramVarArgs) {
            // The cancel check only guards the start; once fetchArchiveForList runs, it finishes.
            // A task cancelled by scrollUp or scrollDown still never reaches onPostExecute,
            // because AsyncTask calls onCancelled instead, so only the latest requested day fills
            // the list.
            if (!isCancelled()) {
                FullscreenActivity.this.fetchArchiveForList();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... paramVarArgs)
        {
            super.onProgressUpdate(paramVarArgs);
        }

        @Override
        protected void onPostExecute(Boolean paramBoolean)
        {
            super.onPostExecute(paramBoolean);
            // populateEpgList reads channelInfo, which fetchArchiveForList set from the fetched
            // epgData, and labels arcDateText with archiveDay.
            FullscreenActivity.this.populateEpgList(FullscreenActivity.this.epgList);
            FullscreenActivity.this.arcDateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Startup loader, started once from onCreate. Its background half does all network and file
     * reads in a fixed order, and its UI half builds the first screen. Keys other than back stay
     * blocked in dispatchKeyEvent until channelsLoaded is set here.
     */
    private class EpgLoadTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... paramVarArgs)
        {
            // The XMLTV guide is fetched anew and written to "epgData" before that file is read;
            // when the fetch fails the file kept from before is read.
            try {
                XmltvParser.parse(new URL("https://epg.tvlists.example/epg.xml").openStream());
            } catch (IOException e) {
                Logger.logError(e);
            }
            LocalEpg.read("epgData");
            // multiEpgRunnable is posted from this worker thread, but delayHandler was created
            // with the activity on the UI thread, so LocalEpg.generateMulti runs there. It then
            // reposts itself every 60 seconds until onStop removes it.
            FullscreenActivity.this.delayHandler.post(FullscreenActivity.this.multiEpgRunnable);
            // Fills channels and groups from the server or from the cached "chData" file, and may
            // start NoListActivity when neither has channels.
            FullscreenActivity.this.loadChannelList();
            // Favourites are merged before parseChannels, so channelCount, groups and groupCount
            // are taken from the list as the merge leaves it.
            FavouritesMerger.mergeFavourites(FullscreenActivity.this.channels, FullscreenActivity.this.favorites);
            FullscreenActivity.this.parseChannels();
            return "Channels loaded";

        }

        @Override
        protected void onPostExecute(String paramString)
        {
            super.onPostExecute(paramString);
            // Runs before loadSettings. With only the placeholder channel, channelCount is 1, so
            // loadSettings leaves channelIndex on the placeholder instead of a stored index that
            // would not exist.
            FullscreenActivity.this.ensureDefaultPlaylist();
            FullscreenActivity.this.loadSettings();
            // sortChannels uses the sortType that loadSettings just read from "chSortType".
            FullscreenActivity.this.sortChannels();
            // Set before showChannelView, so the list's keys already pass dispatchKeyEvent when it
            // appears.
            FullscreenActivity.this.channelsLoaded = true;
            FullscreenActivity.this.showChannelView();
        }
    }

    /**
     * Fetches the full schedule of channelNumber into channelInfo and opens the EPG list when the
     * response parses. loadChannelInfo starts it when no local schedule exists, cancelling any
     * earlier one.
     */
    private class EpgScheduleTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject params = new JSONObject();
            try {
                // The channel number is URL-encoded here, so HttpJsonUtil receives an already
                // encoded value. An encoding or JSON failure is only logged, and the request goes
                // out with fewer fields.
                params.put("channel", URLEncoder.encode(channelNumber, "UTF-8"));
                params.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                channelInfo = HttpJsonUtil.parseJsonObject(HttpJsonUtil.httpGetJson("https://guide.example/common/scripts/get_epg_schedule.php", params));
            }
            // False when the response did not parse; onPostExecute then leaves the screen as it
            // is.
            return channelInfo != null;
        }

        @Override protected void onPreExecute() {}

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                loadEpgView();
            }
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    /**
     * Fetches the now and next programmes of channelNumber into currentChannelInfo. target decides
     * whether the result goes to the player's info bar ("infobar") or to the channel menu's EPG
     * box ("menu").
     */
    private class EpgSingleTask extends AsyncTask<Void, Integer, Boolean> {
        String target;

        public EpgSingleTask(String target) {
            this.target = target;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject params = new JSONObject();
            try {
                params.put("channel", URLEncoder.encode(channelNumber, "UTF-8"));
                params.put("ch_name", URLEncoder.encode(channelName, "UTF-8"));
                params.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                currentChannelInfo = HttpJsonUtil.parseJsonObject(HttpJsonUtil.httpGetJson("https://guide.example/common/scripts/get_epg_single.php", params));
            }
            // Always true. showEpgInfo and showMenuEpg both handle a null or empty
            // currentChannelInfo by clearing their fields, so a failed fetch still removes old
            // text.
            return true;
        }

        @Override protected void onPreExecute() {}

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any target other than the two known strings shows nothing.
            if (target.equals("infobar")) {
                showEpgInfo();
            } else if (target.equals("menu")) {
                showMenuEpg();
            }
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    /**
     * Loads the archive guide for the day containing archiveDay into epgData once the catch-up
     * programme reaches its end. showCurrentProgram starts it, and only when no earlier instance
     * is still running.
     */
    private class ArchiveEpgTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Logger.logMessage("Backgounding archive EPG! Please wait...!");
            // Runs on the worker thread and blocks on the network request inside fetchEpgArchive.
            fetchEpgArchive();
            return "EPG loaded";
        }

        @Override
        protected void onPreExecute() {
            Logger.logMessage("Downloading archive EPG! Please wait..!");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Logger.logMessage("result " + result);
            // This task's status only becomes FINISHED after onPostExecute returns. So this
            // showCurrentProgram call cannot start another ArchiveEpgTask, even if it again finds
            // no minutes left.
            showCurrentProgram();
            // The info bar showing the new programme hides again after 4 seconds.
            mainHandler.removeCallbacks(hideRunnable);
            mainHandler.postDelayed(hideRunnable, 4000L);
            // Only a programme with no minutes left chains into the next segment; otherwise the
            // programme display is just refreshed.
            if (minutesLeft == 0) {
                archiveResetValue = 0;
                // Advancing archiveTime by archiveDuration minutes in seconds, e.g. 30 minutes
                // adds 1800, moves the archive window forward before the archive runnable is
                // reposted.
                archiveTime = archiveTime + archiveDuration * 60;
                delayHandler.removeCallbacks(archiveRunnable);
                delayHandler.post(archiveRunnable);
            }
        }
    }

    /**
     * Reloads the multi-channel now/next guide at most once per minute, then always shows the
     * channel list. reloadChannels restarts it.
     */
    private class EpgRefreshTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Cleared first, so a run in an already loaded minute returns false and showChannels
            // does not pass epgResponse to the adapter again.
            epgNeedsLoad = false;
            Calendar calendar = Calendar.getInstance();
            currentMinute = calendar.get(Calendar.MINUTE);
            // EPG is reloaded at most once per wall-clock minute; with epgEmpty the last minute is
            // set to -1 so the next run reloads again.
            if (lastEpgMinute != currentMinute) {
                Logger.logMessage("Load new EPG data!");
                if (!isCancelled()) {
                    loadEpg();
                }
                if (epgEmpty) {
                    lastEpgMinute = -1;
                } else {
                    epgNeedsLoad = true;
                    lastEpgMinute = calendar.get(Calendar.MINUTE);
                }
            }
            return epgNeedsLoad;
        }

        @Override protected void onPreExecute() {}

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whether or not new guide data arrived, so the list opens even when the reload
            // was skipped.
            showChannels();
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    /**
     * Listens to the ExoPlayer instance that initPlayer creates. A fresh listener is added each
     * time releasePlayer has cleared the previous player.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray group, TrackSelectionArray selection) {
            // Caches the mapped track info that buildAudioTracks and collectSubtitleTracks read
            // later for the track panel. resetTrackSelection clears it before each new stream.
            trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                // Renderer type 2 pairs with the unsupported-video message and type 1 with the
                // unsupported-audio one. A support value of 1 triggers the toast, so one stream
                // can show both toasts.
                if (trackInfo.getTypeSupport(2) == 1) {
                    showErrorMessage(R.string.error_unsupported_video);
                }
                if (trackInfo.getTypeSupport(1) == 1) {
                    showErrorMessage(R.string.error_unsupported_audio);
                }
            }
        }

        @Override
        public void onLoadingChanged(boolean loading) {
            Player.EventListener.super.onLoadingChanged(loading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // Maps the player state to the text in statusText. States 1 and 2 both read
            // "Connecting...", and bufferingTask later changes the second one to "Buffering...".
            String status;
            if (state == 1) { // idle
                status = "Connecting...";
            } else if (state == 2) { // buffering
                // Reaching buffering means the stream connected, so the rendered-frame baseline
                // restarts from zero.
                lastRenderedFrames = 0;
                // The spinner appears only while the info bar is hidden, because statusText in the
                // bar already shows the state.
                if (infoLayout.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                // Buffering that ends within 300 ms never shows "Buffering...", since the ready
                // and ended states remove this callback.
                mainHandler.removeCallbacks(bufferingTask);
                mainHandler.postDelayed(bufferingTask, 300L);
                status = "Connecting...";
            } else if (state == 3) { // ready
                mainHandler.removeCallbacks(bufferingTask);
                // Reaching the ready state counts as a successful connection, so errorCount and
                // any pending retry are cleared.
                resetRetryState();
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                Format format = player.getVideoFormat();
                // With a video format the status reads width x height, such as 1920x1080. Without
                // one it reads "Live".
                status = format == null ? "Live" : format.width + "x" + format.height;
                // The bar shown for this channel hides 4 seconds after playback starts, unless a
                // seek is running or the info panel is open.
                if (!isSeeking && infoLayout.getVisibility() == View.VISIBLE) {
                    mainHandler.removeCallbacks(hideRunnable);
                    if (infoPanel.getVisibility() != View.VISIBLE) {
                        mainHandler.postDelayed(hideRunnable, 4000L);
                    }
                }
                // When a "frameRate" file exists, refreshCheckCount 1 starts the check sequence
                // that matchDisplayRefreshRate counts up.
                if (FileStorage.fileExists("frameRate")) {
                    refreshCheckCount = 1;
                    matchDisplayRefreshRate();
                }
            } else if (state == 4) { // ended
                mainHandler.removeCallbacks(bufferingTask);
                // isRestarting is set before showRestarting, so the restart happens without the
                // "Restarting" message. initPlayer clears the flag again through
                // resetTrackSelection.
                isRestarting = true;
                showRestarting();
                status = "Ended";
            } else {
                status = "Unknown";
            }
            statusText.setText(status);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Turns a playback error into a message and a recovery path. A behind-live-window
            // source error restarts at once; other errors go through scheduleRetry and
            // retryConnection.
            String message = null;
            Logger.logMessage("onPlayerError " + error.type);
            if (error.type == 1) { // renderer error
                Exception cause = error.getRendererException();
                // A decoder initialisation failure without a decoder name means no decoder was
                // found. With a name, the named decoder failed to start.
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderError = (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderError.decoderName == null) {
                        if (decoderError.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            message = getString(R.string.error_querying_decoders);
                        } else if (decoderError.secureDecoderRequired) {
                            message = getString(R.string.error_no_secure_decoder, decoderError.mimeType);
                        } else {
                            message = getString(R.string.error_no_decoder, decoderError.mimeType);
                        }
                    } else {
                        message = getString(R.string.error_instantiating_decoder, decoderError.decoderName);
                    }
                }
            } else if (error.type == 0 && streamUri.toString().contains("yt-fail")) { // source error
                statusText.setText("Stream failed!");
                loadingSpinner.setVisibility(View.GONE);
                applyPendingChanges();
                return;
            }
            if (message != null) {
                showStatus(message);
            }
            dimmed = true;
            // isBehindLiveWindow walks the cause chain. Such a stream is prepared again straight
            // away, without counting an error.
            if (isBehindLiveWindow(error)) {
                clearErrorState();
                initPlayer();
            } else if (errorCount >= 0) {
                // isRestarting keeps showRestarting quiet when the retry fires. retryConnection
                // gives up once errorCount reaches 3.
                isRestarting = true;
                scheduleRetry();
            } else {
                scheduleRetry();
            }
        }
    }

    /**
     * 0 while playing live, 1 during catch-up playback. It is static, so all instances of the
     * activity share it.
     */
    private static int arcState;
    /**
     * Each entry has a "check" array of URL fragments and a "channels" string of quoted channel
     * numbers. checkAccess grants archive access when both match the current channel.
     */
    public static JSONArray accessRules = new JSONArray();
    /**
     * Track keys in the form renderer-group-track, such as "1-0-2". saveAudioTrack and
     * saveSubtitleTrack store them per channel; loadAudioPref and loadSubtitlePreference read them
     * back.
     */
    public static String audioTrackKey = null;
    public static String subtitleTrackKey = null;
    /**
     * Strings containing quoted channel numbers. A channel has an icon in a set when the string
     * contains its number wrapped in quotes.
     */
    public static String iconList = "";
    public static String iconSmallList = "";
    public static String iconHiList = "";
    public static String iconSmallHiList = "";
    private TextView epgNowText;
    private int epgStartMinute;
    private TextView epgNextText;
    private JSONObject settingsJson;
    private TextView epgNowTimeText;
    private int listTop;
    private String playlistName;
    private PlayerView playerView;
    private TextView epgNextTimeText;
    /**
     * Epoch seconds. During catch-up it is the playback position sent as "utc", that is
     * archiveTime plus archiveResetValue. For the EPG list it is any moment in the day to fetch.
     */
    private Long archiveDay;
    private DataSource.Factory dataSourceFactory;
    private TextView channelNumberText;
    private int channelCount;
    /**
     * Start of the selected programme in epoch seconds. 0 makes the EPG list open at the programme
     * on air.
     */
    private Long archiveTime;
    private SimpleExoPlayer player;
    private TextView arcEpgView;
    private Long lastUtc;
    private DefaultTrackSelector trackSelector;
    private TextView programTimeText;
    /**
     * The URI that initPlayer prepares: either the resolved live URL or the archive URL with utc
     * and lutc parameters.
     */
    private Uri streamUri;
    private int typedChannelNumber;
    private String epgSource;
    private DefaultTrackSelector.SelectionOverride trackSelection;
    private TextView currentEpgView;
    private ListView channelList;
    private TextClock clockView;
    private int epgOffset;
    private boolean playerReady;
    private TextView programDescriptionText;
    private ChannelAdapter channelAdapter;
    private TextView infoChannelText;
    private int volumeLevel;
    private View leftSeparator;
    private ListView groupListView;
    private int listHeight;
    private String streamFormat;
    private View rightSeparator;
    private GroupAdapter groupAdapter;
    private int bufferMinMs;
    private TextView focusedItemText;
    private ListView epgList;
    private String logoUrl;
    private int bufferMaxMs;
    private int videoWidth;
    private TextView channelGroupText;
    private EpgAdapter epgAdapter;
    private String channelPos;
    /**
     * Seconds per catch-up seek step: 60 for left and right, 300 for the media keys.
     */
    private int catchUpStep;
    private int videoHeight;
    private LinearLayout searchPanel;
    private EpgAdapter categoryAdapter;
    private String logoUrlAlt;
    private int displayWidth;
    private EditText searchField;
    private ListView audioTrackListView;
    private String archiveUrl;
    private int refreshCheckCount;
    private ImageView channelLogo;
    private MenuToolsAdapter toolsAdapter;
    private String epgUrlCache;
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private TextView statusText;
    private ListView toolsListView;
    private String playlistUrl;
    private Toast toast;
    private TrackGroupArray audioTrackGroups;
    private AsyncTask loadTask;
    private SettingsAdapter settingsAdapter;
    private String epgUrlValue;
    private com.google.android.gms.analytics.Tracker tracker;
    private TrackGroupArray textTrackGroups;
    private ListView settingsListView;
    private String deviceKey;
    private AccessibilityManager accessibilityManager;
    private MediaSession mediaSession;
    private String channelTitle;
    private String channelId;
    private String epgId;
    private boolean infoVisible;
    private LinearLayout settingsPanel;
    private String groupTitle;
    private boolean menuVisible;
    private ListView timersListView;
    private String programTitle;
    private String programDescription;
    private String programStart;
    private String appliedUserAgent;
    private String programEnd;
    private String appName;
    private String channelKey;
    private String archiveStart;
    private String language;
    private String archiveEnd;
    private String userAgent;
    private String aspectSetting;
    private String deviceName;
    private String bufferSetting;
    private FrameLayout playerContainer;
    private LinearLayout infoBarPanel;
    private String decoderSetting;
    private RelativeLayout mainLayout;
    private ImageView infoLogo;
    private String audioSetting;
    private LinearLayout topGroupName;
    /**
     * Failed reconnect attempts since the last ready state. retryConnection stops at 3, and
     * scheduleRetry lengthens its delay as the count grows.
     */
    private int errorCount;
    private ProgressBar infoProgress;
    private String archivePos;
    private TextView groupTitleView;
    private TextView infoEpgNowText;
    private String subtitleSetting;
    private ImageView groupIcon;
    private ProgressBar programProgress;
    private TextView infoEpgNextText;
    private String timeFormat;
    private LinearLayout epgPanel;
    private FrameLayout overlayLayout;
    private TextView infoTimeText;
    private String dateFormat;
    private ImageView epgLogo;
    private View topDivider;
    private TextView infoDescriptionText;
    private String userAgentSetting;
    private TextView epgTitleText;
    private View middleDivider;
    private TextView infoDurationText;
    private boolean epgLoaded;
    private TextView arcDateText;
    private View bottomDivider;
    private ScrollView infoScroll;
    private RelativeLayout channelMenuLayout;
    private LinearLayout volumeLayout;
    private RelativeLayout infoLayout;
    private Display display;
    private RelativeLayout groupMenuLayout;
    private LinearLayout volumeIcon;
    private TextView arcTitleText;
    private JSONObject epgCache;
    private Display.Mode[] displayModes;
    private LinearLayout epgListPanel;
    private LinearLayout arcToolPanel;
    private LinearLayout toolsPanel;
    private ScrollView epgScroll;
    private TextView aspectLabel;
    private LinearLayout aspectPanel;
    private String epgDate;
    private Display.Mode currentMode;
    private TextView epgDescriptionText;
    private TextView exitConfirmView;
    private LinearLayout menuToolPanel;
    private Integer epgElapsed;
    private TextView epgDateText;
    private ProgressBar arcProgress;
    private TextView favouriteButtonText;
    private Display.Mode defaultMode;
    private TextView lastFocusedItemText;
    /**
     * Index 0 holds the group array and indices 1 to channelCount hold the channel objects; a
     * channel's "pos" equals its index.
     */
    private JSONArray channels;
    private TextView sortLabel;
    private ProgressBar epgProgress;
    private JSONObject channelJson;
    private LinearLayout groupToolPanel;
    private TextView epgDurationText;
    private JSONArray groups;
    private LinearLayout volumePanel;
    private int modeWidth;
    private LinearLayout epgInfoPanel;
    private LinearLayout favouritePanel;
    private int modeHeight;
    private TextView arcChannelText;
    private LinearLayout exitPanel;
    private TextView timeView;
    private JSONObject currentChannelInfo;
    private TextView timerButtonText;
    private AsyncTask infobarTask = new EpgSingleTask("infobar");
    private AsyncTask epgScheduleTask = new EpgScheduleTask();
    private AsyncTask listLoadTask = new ListLoadTask();
    private AsyncTask epgTask = new EpgRefreshTask();
    private boolean playerStarted = false;
    private boolean channelsLoaded = false;
    private boolean groupMenuVisible = false;
    private boolean epgVisible = false;
    private boolean fullInfoVisible = false;
    private boolean exitPending = false;
    private boolean isRestarting = false;
    private boolean settingsOpen = false;
    /**
     * Favourite channel objects as stored in "favList". They sit at the end of channels, numbered
     * by "favPos".
     */
    private JSONArray favorites = new JSONArray();
    /**
     * Maps a channel position to an array of programme start times, stored as epoch-second
     * strings. toggleTimer edits it; checkTimers fires and prunes it every second.
     */
    private JSONObject timers = new JSONObject();
    private boolean epgEmpty;
    private boolean isFavouritesGroup;
    private boolean groupChanged;
    private boolean dimmed;
    /**
     * Channel indices, newest first, at most 12. Index 0 is the channel now playing.
     */
    private ArrayList<Integer> recentChannels;
    private HashMap<Integer, String> recentChannelNames;
    private JSONObject channelStates;
    private ArrayList<Channel> audioTracks;
    private ArrayList<Channel> subtitleTracks;
    private int audioTrackPosition;
    private int arcProgramStart;
    /**
     * 1 letterbox, 2 fullscreen, 3 zoom. After zoom, applyAspectRatio keeps 0 so the next manual
     * press lands on 1.
     */
    private int aspectMode;
    /**
     * Rows assumed per visible list page. List paging and the centring offsets divide the list
     * height by it.
     */
    private int rowsPerPage;
    /**
     * Index of the playing channel in channels, counted from 1, since index 0 is the group array.
     */
    private int channelIndex;
    private int selectedChannelId;
    private int previousChannel;
    private int epgPosition;
    private int epgRows;
    private boolean hasAccess;
    /**
     * 0 for all channels, otherwise a 1-based group number, so groups is read at currentGroup - 1.
     */
    private int currentGroup;
    private int volume;
    private int displayScale;
    private String parentCode;
    private String passwordInput;
    private int audioTrackIndex;
    /**
     * Seconds played into the current catch-up programme. tickElapsed adds one per tick, and the
     * seek steps move it.
     */
    private int archiveResetValue;
    private int refreshIntervalMs;
    private boolean isLive;
    /**
     * mainHandler carries the one-off UI timeouts (hide, volume, exit, buffering, auto-switch).
     * delayHandler carries the repeating refresh, catch-up clock, timer check and retry tasks.
     */
    private Handler mainHandler;
    private Handler delayHandler;
    private Runnable jumpToChannelTask;
    private Runnable ellipsizeRunnable;
    private Runnable epgScrollRunnable;
    private Runnable infoMarquee;
    private Runnable hideRunnable;
    private Runnable hideVolumeTask;
    private Runnable clearVolumeFocusTask;
    private Runnable aspectHideTask;
    private Runnable exitHideTask;
    private Runnable historyAutoSelectTask;
    private Runnable bufferingTask;
    private Runnable multiEpgRunnable;
    private Runnable infobarRefreshRunnable;
    private Runnable archiveRunnable;
    private Runnable reloadArchiveTask;
    private Runnable modeSwitchRunnable;
    private Runnable timerCheckRunnable;
    private Runnable autoSwitchTask;
    private Runnable idleTask;
    /**
     * Ids of the display modes that share the resolution of the mode at start. A frame-rate option
     * k of 2 or more picks modeIds[k - 2].
     */
    private ArrayList<Integer> modeIds;
    /**
     * Index of the last applied mode. After ten checks it is set to -1, which stops further
     * switching.
     */
    private int lastModeIndex;
    private int currentModeIndex;
    private int preferredModeIndex;
    private boolean autoFrameRate;
    private int retryCount;
    private boolean firstStart;
    private Runnable retryTask;
    private boolean pipMode;
    private String zapTypeSetting;
    private String selectedPar;
    private AsyncTask archiveEpgTask;
    private FrameLayout rootLayout;
    private Integer selectedIndex;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private View arcTimerView, focusedTimerView;
    private TextView currentProgramTitle;
    private TextView currentProgramTime;
    private TextView nextProgramText;
    private TextView nextProgramTime;
    private TextView descriptionText;

    private ListView historyList;
    private ListView audioList;

    private ImageView channelIcon;
    private ImageView menuDescIcon;

    private RelativeLayout controlLayout;
    private ProgressBar loadingSpinner;

    private LinearLayout infoPanel;

    /**
     * Set when a buffer or zap setting changed. applyPendingChanges then releases the player, so
     * the next initPlayer builds one with the new settings.
     */
    private boolean releasePending;
    private int groupCount;
    private String appName2;
    /**
     * Group range bounds from updateGroupRange: the group covers positions firstChannelPos + 1 to
     * lastChannelPos.
     */
    private int firstChannelPos;
    private int lastChannelPos;

    private LinearLayout audioListContainer;

    private int subtitleTrackPosition;
    private String channelNumber;
    /**
     * 1 when audio was chosen last, 3 for subtitles. It decides which row the track panel opens
     * on.
     */
    private int lastTrackType;
    private String archiveChannelUrl;
    /**
     * Index into modeIds that matchDisplayRefreshRate wants; switchDisplayMode receives it plus 2.
     */
    private int targetModeIndex;
    private Display.Mode currentMode2;
    private TextView numberKeyField;
    private int playbackBufferMs;
    private int rebufferMs;
    private int minBufferMs;
    private ListView settingsMenuList;
    private int maxBufferMs;
    /**
     * True for a fresh press and false once the key repeats. The key-up handlers use it to skip
     * short-press actions after a long press.
     */
    private boolean firstPress;
    private String currentChannelKey;
    private String selectedLogo;
    private String channelLogoSmall;
    private String archiveArc;
    private LinearLayout bottomBar;
    /**
     * 0 keeps playlist order, 1 sorts A to Z, 2 sorts Z to A. sortChannels wraps values above 2
     * back to 0.
     */
    private int sortType;
    private String streamName;
    private LinearLayout headerLayout;
    private TextView channelTitleView;
    private RelativeLayout settingsMenuOuter;
    private JSONObject epgData;
    private LinearLayout muteIcon;
    private LinearLayout audioLayout;
    private LinearLayout subtitleLayout;
    private ProgressBar volumeBar;
    private LinearLayout clockLayout;
    private TextView epgShortText;
    private boolean isLongPress = false;
    private boolean infoBarVisible = false;
    private boolean arcLoaded = false;
    private boolean rebuffering;
    private int lastPlayableChannel;
    private int selectedAudioIndex;
    private boolean retryPending;
    private boolean useCached;
    private String audioPreference;
    private String channelName;
    private String channelUrl;
    private String backupName;
    private String archiveId;

    private JSONObject epgResponse = new JSONObject();
    private JSONObject epgRequest = new JSONObject();
    private int previousGroup;
    private boolean epgNeedsLoad;
    private boolean externalPlayer;
    private int maxVideoWidth;
    private Integer selectedPosition;
    private String channelPar;
    private String channelPosition;
    private TextView ellipsizedEpgView;

    private String lrButtonsSetting;
    /**
     * Wrong PIN entries since start. At 3, locked channels are refused without offering the
     * dialog.
     */
    private int wrongPinCount;
    /**
     * Makes the next showChannelView restart playback even when the channel did not change. It is
     * cleared after that one call.
     */
    private boolean forceRestart;
    private TextView channelEndTime;
    private TextView channelEpgNow;
    private TextView channelEpgNext;
    private TextView channelInfoTitleText;
    private TextView channelInfoDescText;
    private TextView channelLeftNow;
    private TextView channelLeftNext;
    private boolean origPosSaved = false;
    private ListView menuList;
    private MenuToolsAdapter menuToolsAdapter;
    private String cacheKey;
    private LinearLayout favouriteButton;

    private RelativeLayout chanMenuOuter;
    private LinearLayout menuContainerBottom;
    private LinearLayout dayUpButton;

    private String categoryName;
    private String epgTitle;
    private String epgDescription;
    private String epgStart;
    private String epgStop;
    private String epgGenre;
    private boolean playing;
    private int playerState;
    /**
     * Days of archive the channel offers, from its "chArc" value, or 15 when that is not a number.
     * scrollUp stops at -arcValue.
     */
    private int arcValue;
    /**
     * Days from today shown in the EPG list, from -arcValue to 0.
     */
    private int dayOffset;
    private JSONObject channelInfo;
    private String currentName;
    private String currentUrl;
    private String currentArchive;
    private boolean overlayLocked;
    private String extraInfo;
    private View audioButton;
    private boolean connectingMessage = false;
    private boolean infoPinned = false;
    /**
     * Set by startTimeShift, so startArcPlayback skips the info update and the resume.
     */
    private boolean timeShiftStarting;
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private LinearLayout pinLayout;
    private EditText parentPinField;
    private LinearLayout topArcName;
    private ImageView arcChanIcon;
    private TextView arcChanNameText;
    private View playPauseButton;
    private View extPlayerButton;
    private TextView versionText;
    private LinearLayout menuPanel;
    /**
     * The renderer's frame counter at the previous refresh check. The difference to the current
     * counter is the measured frame rate.
     */
    private int lastRenderedFrames;
    private TextView channelNameText;
    private LinearLayout dayDownButton;
    private int channelSeconds;
    private String ffrwButtonsSetting;
    /**
     * Minute of the hour of the last guide reload, or -1 to force the next one.
     */
    private int lastEpgMinute;
    private TextView focusedEpgView;
    private boolean isSeeking = false;
    private String cacheName;
    private int currentMinute;
    private boolean isLive2 = false;
    /**
     * Length of the current catch-up programme in whole minutes, set by showCurrentProgram.
     */
    private int archiveDuration;
    /**
     * Minutes left in the catch-up programme. 0 triggers loading the guide for the next programme.
     */
    private int minutesLeft;
    private int arcProgramStop;
    private int seekPosition;
    private String archiveLogo;
    private String archiveLogoSmall;
    private String epgChannel;
    private String arcProgramDescription;
    private TextView infoText;

    /**
     * Sets the defaults the rest of the class relies on and creates the two handlers and every
     * delayed task. The activity is constructed on the UI thread, so both handlers, and every
     * runnable posted to them, run there.
     */
    public FullscreenActivity() {
        epgEmpty = false;
        isFavouritesGroup = false;
        groupChanged = false;
        dimmed = false;
        recentChannels = new ArrayList<>();
        recentChannelNames = new LinkedHashMap<>();
        channelStates = new JSONObject();
        audioTracks = new ArrayList<>();
        subtitleTracks = new ArrayList<>();
        // -1 in audioTrackPosition and audioTrackIndex means no track is chosen.
        audioTrackPosition = -1;
        arcProgramStart = -1;
        aspectMode = 1;
        rowsPerPage = 15;
        channelIndex = 1;
        selectedChannelId = 1;
        previousChannel = 0;
        epgPosition = 0;
        epgRows = 15;
        hasAccess = false;
        currentGroup = 0;
        channelPosition = "0";
        volume = 100;
        displayScale = 1;
        parentCode = "0";
        passwordInput = "0";
        audioTrackIndex = -1;
        archiveResetValue = 0;
        // One second, so each archiveRunnable tick adds one second to archiveResetValue.
        refreshIntervalMs = 1000;
        // No minute loaded yet, so the first refresh loads the EPG even at minute 0.
        lastEpgMinute = -1;
        isLive = false;
        mainHandler = new Handler();
        delayHandler = new Handler();
        // Posted 1.5 seconds after each typed digit, and removed on every new digit, so the jump
        // happens once the user stops typing.
        jumpToChannelTask = new Runnable() {
            @Override
            public void run() {
                jumpToChannel(typedChannelNumber);
            }
        };
        // Runs 600 ms after an EPG row with an ellipsized title is selected. A repeat limit of -1
        // scrolls the marquee without end.
        ellipsizeRunnable = new Runnable() {
            @Override
            public void run() {
                arcEpgView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                arcEpgView.setMarqueeRepeatLimit(-1);
            }
        };
        epgScrollRunnable = new Runnable() {
            @Override
            public void run() {
                currentEpgView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                currentEpgView.setMarqueeRepeatLimit(-1);
            }
        };
        infoMarquee = new Runnable() {
            @Override
            public void run() {
                focusedItemText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                focusedItemText.setMarqueeRepeatLimit(-1);
            }
        };
        // Posted with delays by the player listener and the info bar code. Each poster removes it
        // first, so only the latest delay counts.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        // Hides the volume bar 1.5 seconds after the last change. At volume 0,
        // clearVolumeFocusTask runs instead and the bar stays.
        hideVolumeTask = new Runnable() {
            @Override
            public void run() {
                volumeLayout.setVisibility(View.GONE);
            }
        };
        clearVolumeFocusTask = new Runnable() {
            @Override
            public void run() {
                volumeLayout.clearFocus();
            }
        };
        // Hides the aspect label 1.2 seconds after a manual change, together with the tools
        // overlay if it is open.
        aspectHideTask = new Runnable() {
            @Override
            public void run() {
                aspectLabel.setVisibility(View.GONE);
                if (overlayLayout.getVisibility() == View.VISIBLE) {
                    overlayLayout.setVisibility(View.GONE);
                }
            }
        };
        // Ends the 3-second window in which a second exit press closes the app.
        exitHideTask = new Runnable() {
            @Override
            public void run() {
                exitPending = false;
                exitConfirmView.setVisibility(View.GONE);
            }
        };
        // switches to the channel picked in the history panel
        historyAutoSelectTask = new Runnable() {
            @Override
            public void run() {
                hideHistoryPanel();
                selectChannel(selectedChannelId);
            }
        };
        // Posted 300 ms into buffering. The ready and ended states remove it, so short stalls keep
        // showing "Connecting...".
        bufferingTask = new Runnable() {
            @Override
            public void run() {
                statusText.setText("Buffering...");
            }
        };
        // Rebuilds the local multi-channel guide every 60 seconds from its first post until onStop
        // removes it; onRestart posts it again.
        multiEpgRunnable = new Runnable() {
            @Override
            public void run() {
                LocalEpg.generateMulti();
                delayHandler.postDelayed(this, 60000L);
            }
        };
        // Reloads the info bar's now/next once a minute while the bar is up. hideControls and the
        // other hide paths remove it.
        infobarRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                loadInfobar();
                delayHandler.postDelayed(this, 60000L);
            }
        };
        // The catch-up clock: one tickElapsed every refreshIntervalMs. Leaving catch-up must
        // remove it, as selectChannel, shiftChannel, resetPlayback and pauseArchive do.
        archiveRunnable = new Runnable() {
            @Override
            public void run() {
                tickElapsed();
                delayHandler.postDelayed(this, refreshIntervalMs);
            }
        };
        // Reloads the archive stream at the current position. The seek handlers post it 1 second
        // later after removing the previous post, so rapid presses cause one reload.
        reloadArchiveTask = new Runnable() {
            @Override
            public void run() {
                reloadArchiveStream();
            }
        };
        // Repeats matchDisplayRefreshRate, which reposts this runnable each second while it waits
        // for a usable frame-rate reading.
        modeSwitchRunnable = new Runnable() {
            @Override
            public void run() {
                matchDisplayRefreshRate();
            }
        };
        // Reposts itself, so the timers are checked every second.
        timerCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkTimers();
                delayHandler.postDelayed(this, 1000L);
            }
        };
        // Shows the channel that a timer or a caught-up catch-up stream selected, 1 second after
        // the trigger.
        autoSwitchTask = new Runnable() {
            @Override
            public void run() {
                showChannelView();
            }
        };
        idleTask = new Runnable() {
            @Override
            public void run() {
                goHome();
            }
        };
        // The mode fields are filled in onCreate when the display reports its modes.
        modeIds = new ArrayList<>();
        lastModeIndex = 0;
        currentModeIndex = 0;
        preferredModeIndex = -1;
        autoFrameRate = true;
        retryCount = 0;
        firstStart = true;
        // Fired by scheduleRetry after a delay that grows with errorCount.
        retryTask = new Runnable() {
            @Override
            public void run() {
                retryConnection();
            }
        };
        pipMode = false;
        zapTypeSetting = "0";
        // Empty until loadSelectedChannel fills it from the highlighted channel list row.
        selectedPar = "";
    }

    /**
     * One tick of the catch-up clock. It advances the position by one second and keeps streamUri
     * pointing at it, so a reload or retry resumes at the current second.
     */
    private void tickElapsed() {
        // Example: for a 30-minute programme archiveDuration is 30, so the end check below fires
        // on the 1800th tick.
        archiveResetValue++;

        // After checkArchiveEnd has switched to the live URL, the position is still counted but
        // the URL is no longer rebuilt.
        if (isLive) return;

        buildArchiveUrl();
        // The programme's end: showCurrentProgram finds no minutes left and moves the guide on.
        if (archiveResetValue == archiveDuration * 60) {
            showCurrentProgram();
        }
    }

    /**
     * Pages a list by delta rows, clamping at both ends; otherwise it places the target row in the
     * middle slot. With a 900-pixel list and rowsPerPage 15, each row is 60 pixels and the row
     * lands 60 * 7 = 420 pixels from the top.
     */
    private void scrollListBy(ListView list, int delta) {
        int currentPosition = list.getSelectedItemPosition();
        if (currentPosition + delta >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if (currentPosition + delta < 0) {
            list.setSelection(0);
        } else {
            list.setSelectionFromTop(
                    currentPosition + delta,
                    list.getHeight() / rowsPerPage * (rowsPerPage / 2)
            );
        }
    }

    private void scrollListToTop(ListView list) {
        list.setSelection(0);
    }

    /**
     * Steps catch-up playback back by catchUpStep seconds. From live playback with archive access,
     * it first starts catch-up inside the programme now on air; in catch-up it moves the position
     * and reloads after a second.
     */
    private void syncPlaybackTime() {
        if (arcState == 0 && checkAccess()) {

            lastUtc = System.currentTimeMillis() / 1000L;

            // prepareArchive reads the stream URL from channelJson, so channelJson must be set
            // before startArcPlayback.
            channelJson = HttpJsonUtil.parseJsonObject(channels.optJSONObject(channelIndex).toString());

            archivePos = channelPos;
            archiveTime = (long) currentChannelInfo.optInt("start1");

            // Position in the programme is now minus its start minus the step. A programme that
            // started 1200 seconds ago with a 300-second step gives 900. One only 120 seconds old
            // gives -180, which is clamped to 0.
            archiveResetValue = (int) (lastUtc - archiveTime - catchUpStep);
            if (archiveResetValue < 0) {
                archiveResetValue = 0;
            }

            startArcPlayback(archiveResetValue);

        } else if (arcState == 1) {

            // Going back past the programme start clamps to 0, which plays from the start.
            archiveResetValue -= catchUpStep;

            if (archiveResetValue < 0) {
                archiveResetValue = 0;
                archiveDay = archiveTime;
            } else {
                archiveDay = archiveTime + archiveResetValue;
            }

            // The reload and the clock restart are both delayed by a second and replace earlier
            // posts. Several quick presses therefore lead to one reload at the summed position.
            mainHandler.removeCallbacks(reloadArchiveTask);
            mainHandler.postDelayed(reloadArchiveTask, 1000L);

            delayHandler.removeCallbacks(archiveRunnable);
            delayHandler.postDelayed(archiveRunnable, 1000L);

            showInfoOverlay();

        }
    }

    /**
     * Swaps the channel list for the group list with the current group selected, and installs the
     * keys that pick a group or close the list. Nothing opens before groups is loaded.
     */
    private void showGroupList() {
        if (groups == null) {
            return;
        }
        topGroupName.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.GONE);
        groupToolPanel.setVisibility(View.VISIBLE);
        groupListView.setVisibility(View.VISIBLE);
        // A new GroupAdapter is built from groups and channelCount on every opening.
        groupAdapter = new GroupAdapter(this, groups, channelCount);
        groupListView.setAdapter(groupAdapter);
        // A list that fits on one page gets no right padding and no scrollbar. Longer lists keep
        // 12 pixels of padding for an 8-pixel scrollbar.
        if (groupListView.getCount() <= rowsPerPage) {
            groupListView.setPadding(0, 0, 0, 0);
            groupListView.setScrollBarSize(0);
        } else {
            groupListView.setPadding(0, 0, 12, 0);
            groupListView.setScrollBarSize(8);
        }
        // With accessibility on, the selected row goes to the top. Otherwise it is centred like in
        // scrollListBy. currentGroup is 1-based, hence the -1.
        if (accessibilityManager.isEnabled()) {
            groupListView.setSelectionFromTop(currentGroup - 1, 0);
        } else {
            groupListView.setSelectionFromTop(currentGroup - 1,
                    groupListView.getHeight() / rowsPerPage * (rowsPerPage / 2));
        }
        groupListView.requestFocus();
        // Three stages. Navigation keys go to the list, except for the wrap-around at the ends.
        // Key releases pick or close. Presses page through the list. Every other key is consumed.
        groupListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        // wrap around at the ends of the list, other keys get the default handling
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFirstItem(groupListView)
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollToEnd(groupListView);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLastItem(groupListView)
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollListToTop(groupListView);
                        } else {
                            return false;
                        }
                        break;
                    default:
                        break;
                }

                // Releases act. The yellow and play keys show all channels (group 0), the A and
                // thumb buttons pick the highlighted group, whose number is its row plus 1, and
                // the back keys close the list.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_U:
                        case KeyEvent.KEYCODE_Y:
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_BUTTON_Y:
                        case KeyEvent.KEYCODE_PROG_YELLOW:
                        case 999999999:
                            selectGroup(channelList, channelAdapter, 0);
                            closeGroupList();
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            selectGroup(channelList, channelAdapter,
                                    groupListView.getSelectedItemPosition() + 1);
                            closeGroupList();
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_L:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_PROG_BLUE:
                            closeGroupList();
                            return true;
                        default:
                            return true;
                    }
                }

                // Presses: left and right page by rowsPerPage, F and next jump to the last group,
                // W and previous jump to the first.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        scrollListBy(groupListView, rowsPerPage * -1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        scrollListBy(groupListView, rowsPerPage);
                        return true;
                    case KeyEvent.KEYCODE_F:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        groupListView.setSelection(groupListView.getAdapter().getCount() - 1);
                        return true;
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        groupListView.setSelection(0);
                        return true;
                    default:
                        return true;
                }
            }
        });
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A click picks the group like the A button: its row plus 1.
                selectGroup(channelList, channelAdapter, position + 1);
                closeGroupList();
            }
        });
    }

    /**
     * Fills the info panel for catch-up playback from epgData, which holds the parallel arrays
     * "epg", "start", "stop" and "desc". The programme shown is the one whose start equals
     * archiveTime. When none matches, the panel keeps its old text.
     */
    private void showCurrentProgram() {
        scrollView.scrollTo(0, 0);
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        JSONObject epg = this.epgData;
        // An empty or missing archive guide clears the panel.
        if (epg == null || epg.length() == 0) {
            clearInfoPanel();
            return;
        }
        for (int i = 0; i < this.epgData.optJSONArray("epg").length(); i++) {
            // Long.parseLong throws on a start value that is not a number.
            if (this.archiveTime == Long.parseLong(this.epgData.optJSONArray("start").optString(i))) {
                this.epgTitle = this.epgData.optJSONArray("epg").optString(i);

                // desc maybe null

                try {
                    this.arcProgramDescription = this.epgData.optJSONArray("desc").optString(i).replaceAll("<br />", "\n");
                } catch (NullPointerException e) {
                    this.arcProgramDescription = "";
                }

                int start = this.epgData.optJSONArray("start").optInt(i);
                this.arcProgramStart = start;
                this.arcProgramStop = this.epgData.optJSONArray("stop").optInt(i);
                // Example: start 3600 and stop 5400 give 30 minutes. With archiveResetValue 600,
                // minutes left is ceil((1800 - 600) / 60) = 20.
                this.archiveDuration = (this.arcProgramStop - this.arcProgramStart) / 60;
                this.minutesLeft = (int) Math.ceil((this.archiveDuration * 60 - this.archiveResetValue) / 60.0);
                // None left: the archive guide moves on to the next programme, once per end.
                if (this.minutesLeft == 0 && (archiveEpgTask == null || archiveEpgTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    archiveEpgTask = new ArchiveEpgTask().execute();
                }
                // Past the end minutesLeft turns negative and the bar keeps its last value.
                // Otherwise 30 minutes with 20 left gives floor(100 * 10 / 30) = 33 percent.
                if (this.minutesLeft >= 0) {
                    this.progressBar.setVisibility(View.VISIBLE);
                    int duration = this.archiveDuration;
                    this.progressBar.setProgress((int) Math.floor((double) (100.0f * (((float) (duration - this.minutesLeft)) / ((float) duration)))));
                }
                Date date = new Date(((long) start) * 1000);
                Date date2 = new Date(((long) this.arcProgramStop) * 1000);
                // Times are formatted in the device's time zone.
                this.timeView.setText(new SimpleDateFormat("HH:mm").format(date) + " - " + new SimpleDateFormat("HH:mm").format(date2));
                this.channelEpgNow.setText(this.epgTitle);
                this.channelInfoTitleText.setText(this.epgTitle);

                if (!arcProgramDescription.isEmpty()) {
                    channelInfoDescText.setText(this.arcProgramDescription);
                    channelInfoDescText.setVisibility(View.VISIBLE);
                } else {
                    channelInfoDescText.setText("");
                    channelInfoDescText.setVisibility(View.GONE);
                }

                // Shown as "+20" for 20 minutes left. The next-programme fields stay empty in
                // catch-up.
                this.channelLeftNow.setText("+" + Integer.toString(this.minutesLeft));
                this.channelEndTime.setText("");
                this.channelEpgNext.setText("");
                this.channelLeftNext.setText("");
                return;
            }
        }
    }

    /**
     * Steps the EPG list by i rows after a timer toggle. Inside the list, the selection moves one
     * slot down until it is within the last two visible slots. From then on it is placed one row
     * above the bottom edge, so the list scrolls instead. Example with rowsPerPage 15 and 60-pixel
     * rows: a row in slot 3 moves to 240 pixels from the top.
     */
    private void moveSelection(ListView listView, int i) {
        if (listView.getSelectedItemPosition() + i >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() + 1);
            // At the end of the list, the timer button text follows the selected row's timer
            // marker.
            if (listView.getSelectedView().findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
                timerButtonText.setText(getText(R.string.stop_timer));
            } else {
                timerButtonText.setText(getText(R.string.set_timer));
            }
        } else if (listView.getSelectedItemPosition() + i < 0) {
            listView.setSelection(0);
        } else if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > this.rowsPerPage - 2) {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + i, listView.getHeight() - (listView.getHeight() / this.rowsPerPage));
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + i, (listView.getHeight() / this.rowsPerPage) * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    /**
     * Undoes showGroupList and hands focus back to the channel list.
     */
    private void closeGroupList() {
        groupListView.setVisibility(View.GONE);
        topGroupName.setVisibility(View.VISIBLE);
        groupToolPanel.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    /**
     * Fills the info bar's channel number, name, logo and debug text; startArcPlayback calls it
     * for the catch-up channel. A channel with a "favPos" shows that favourite number and the
     * favourite marker instead of its position.
     */
    private void updateChannelInfo() {
        if (!this.categoryName.isEmpty()) {
            this.channelNumberText.setText(this.categoryName);
            this.favouriteButton.setVisibility(View.VISIBLE);
        } else {
            this.channelNumberText.setText(this.channelPos);
            this.favouriteButton.setVisibility(View.GONE);
        }
        this.channelNameText.setText(this.channelName);
        if (this.logoUrl != null && !this.logoUrl.isEmpty()) {
            RequestCreator request = Picasso.get().load(this.logoUrl);
            request.fit();
            request.into(this.channelIcon);
        } else {
            // Without a logo field, the icon is requested by channel number from the icon server.
            RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons/" + this.channelNumber + ".png");
            request.fit();
            request.into(this.channelIcon);
        }
        // The debug text shows the group and the stream URL.
        this.channelTitleView.setText(this.channelTitle + " - " + this.channelUrl);
    }

    /**
     * Opens the EPG list for channelNumber from the schedule in channelInfo, with archive-day
     * buttons when the channel has catch-up access. It installs the list's keys: play a past
     * programme, open it externally, toggle a timer on an upcoming one, or page across days. The
     * numbers "ext", "avi" and "live" have no guide and are skipped.
     */
    private void loadEpgView() {
        this.focusedEpgView = null;
        this.focusedTimerView = null;
        // showMessage replaces toast, so this cancels whatever message is on screen.
        this.toast.cancel();
        if (!channelNumber.equals("ext")) {
            if (!channelNumber.equals("avi")) {
                if (!channelNumber.equals("live")) {
                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                    // Resets the day offset to today; updateArchiveDay and the next-day key both
                    // read it.
                    this.dayOffset = 0;
                    this.mainHandler.removeCallbacks(this.hideRunnable);
                    this.infoLayout.setVisibility(View.GONE);
                    if (this.volume > 0) {
                        this.volumeLayout.setVisibility(View.GONE);
                    }
                    // When no archive is playing, the EPG channel is taken from the current
                    // channel, so later playback and timers use archiveChannelUrl, archivePos and
                    // archiveArc rather than the live fields.
                    if (!this.arcLoaded) {
                        this.archiveChannelUrl = this.channelUrl;
                        this.archivePos = this.channelPos;
                        this.epgChannel = this.channelNumber;
                        this.archiveLogo = this.logoUrl;
                        this.archiveLogoSmall = this.logoUrlAlt;
                        this.archiveArc = this.archiveId;
                        this.chanMenuOuter.setVisibility(View.VISIBLE);
                    }
                    this.topGroupName.setVisibility(View.GONE);
                    this.topArcName.setVisibility(View.VISIBLE);
                    // Icon priority: the hi-res small set, the small set, the channel's small
                    // logo, its logo, otherwise no icon. The two logo cases fall back to the
                    // bundled logo on load errors.
                    if (iconSmallHiList.contains("\"" + this.channelNumber + "\"") && !this.channelNumber.equals("ext")) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons_hi/small_hi/" + this.channelNumber + ".png");
                        request.fit();
                        request.into(this.arcChanIcon);
                    } else if (iconSmallList.contains("\"" + this.channelNumber + "\"") && !this.channelNumber.equals("ext")) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons/small/" + this.channelNumber + ".png");
                        request.fit();
                        request.into(this.arcChanIcon);
                    } else if (this.archiveLogoSmall != null && !this.archiveLogoSmall.isEmpty()) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load(this.archiveLogoSmall);
                        request.error(R.drawable.ch_tvg_logo);
                        request.fit();
                        request.into(this.arcChanIcon);
                    } else if (this.archiveLogo == null || this.archiveLogo.isEmpty()) {
                        this.arcChanIcon.setVisibility(View.GONE);
                    } else {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load(this.archiveLogo);
                        request.error(R.drawable.ch_tvg_logo);
                        request.fit();
                        request.into(this.arcChanIcon);
                    }
                    this.arcChanNameText.setText(this.channelName + " EPG");
                    this.channelList.setVisibility(View.GONE);
                    this.epgList.setVisibility(View.VISIBLE);
                    // The saved archive time is kept only when the archive plays this channel
                    // (arcState 1, equal positions); otherwise the list opens at the current time.
                    if (!(arcState == 1 && TextUtils.equals(this.archivePos, this.channelPos))) {
                        this.archiveTime = 0L;
                    }
                    // The adapter gets the schedule, the archive channel's URL, position and
                    // catch-up id, the timers, and archiveTime, which marks the row to highlight.
                    this.epgAdapter = new EpgAdapter(this, this.channelInfo, accessRules, this.channelNumber, this.archiveChannelUrl, true, this.archivePos, this.timers, this.archiveArc, this.archiveTime);
                    this.epgList.setAdapter(this.epgAdapter);
                    if (this.epgList.getCount() <= this.rowsPerPage) {
                        this.epgList.setPadding(0, 0, 0, 0);
                        this.epgList.setScrollBarSize(0);
                    } else {
                        this.epgList.setPadding(0, 0, 12, 0);
                        this.epgList.setScrollBarSize(8);
                    }
                    // A non-empty catch-up id grants access directly. Otherwise the first
                    // programme's "arc" flag decides, and an empty list counts as no access.
                    try {
                        String firstItem = this.epgList.getAdapter().getItem(0).toString();
                        if (!this.archiveId.isEmpty()) {
                            this.hasAccess = true;
                        } else {
                            this.hasAccess = HttpJsonUtil.parseJsonObject(firstItem).optBoolean("arc");
                        }
                    } catch (NullPointerException e) {
                        Logger.logError(e);
                        this.hasAccess = false;
                    }
                    if (this.hasAccess) {
                        this.menuContainerBottom.setVisibility(View.VISIBLE);
                        this.menuToolPanel.setVisibility(View.GONE);
                        this.dayDownButton.setVisibility(View.VISIBLE);
                        this.dayUpButton.setVisibility(View.VISIBLE);
                    } else {
                        this.dayDownButton.setVisibility(View.GONE);
                        this.dayUpButton.setVisibility(View.GONE);
                        this.menuToolPanel.setVisibility(View.GONE);
                    }
                    this.arcToolPanel.setVisibility(View.VISIBLE);
                    if (this.accessibilityManager.isEnabled()) {
                        // findCurrentPosition picks the archiveTime row or the programme on air.
                        this.epgList.setSelectionFromTop(findCurrentPosition(this.epgAdapter, currentTimeMillis), 0);
                    } else {
                        this.epgList.setSelectionFromTop(findCurrentPosition(this.epgAdapter, currentTimeMillis), this.epgList.getHeight() / this.rowsPerPage * (this.rowsPerPage / 2));
                    }
                    this.epgList.requestFocus();
                    // Keys of the EPG list. Navigation and confirm keys return false so ListView
                    // handles them. Releases run the actions below, and presses page, jump or
                    // toggle timers. Every other key is consumed.
                    this.epgList.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_CENTER:
                                    case KeyEvent.KEYCODE_VOLUME_UP:
                                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                                        break;
                                    default:
                                        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                                            switch (keyCode) {
                                                case KeyEvent.KEYCODE_M:
                                                case KeyEvent.KEYCODE_MENU:
                                                    if (!App.menuButtonEnabled) {
                                                        break;
                                                    }
                                                    // falls through: the menu keys close the list when enabled
                                                case KeyEvent.KEYCODE_BACK:
                                                case KeyEvent.KEYCODE_B:
                                                case KeyEvent.KEYCODE_E:
                                                case KeyEvent.KEYCODE_G:
                                                case KeyEvent.KEYCODE_DEL:
                                                case KeyEvent.KEYCODE_SEARCH:
                                                case KeyEvent.KEYCODE_BUTTON_B:
                                                case KeyEvent.KEYCODE_BUTTON_X:
                                                case KeyEvent.KEYCODE_GUIDE:
                                                case KeyEvent.KEYCODE_PROG_GREEN:
                                                    FullscreenActivity.this.closeEpgView();
                                                    break;
                                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                                    // Releasing right arms paging. After a long right
                                                    // press opened this list, onKeyLongPress had cleared
                                                    // the flag, so that held key's repeats do not flip
                                                    // days.
                                                    FullscreenActivity.this.groupMenuVisible = true;
                                                    return true;
                                                case KeyEvent.KEYCODE_L:
                                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                                case KeyEvent.KEYCODE_BUTTON_R1:
                                                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                                case KeyEvent.KEYCODE_PROG_BLUE:
                                                    // The next day is only offered with archive access
                                                    // when the list is showing a day other than today,
                                                    // since dayOffset 0 means today.
                                                    if (FullscreenActivity.this.hasAccess && FullscreenActivity.this.dayOffset != 0) {
                                                        FullscreenActivity.this.scrollDown(FullscreenActivity.this.epgList);
                                                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                                        FullscreenActivity.this.closeEpgView();
                                                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                                        FullscreenActivity.this.closeEpgView();
                                                    }
                                                    return true;
                                                case KeyEvent.KEYCODE_P:
                                                case KeyEvent.KEYCODE_U:
                                                case KeyEvent.KEYCODE_SPACE:
                                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                                case KeyEvent.KEYCODE_BUTTON_L2:
                                                case KeyEvent.KEYCODE_BUTTON_START:
                                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                                    // The play keys send a past programme to an external
                                                    // player; upcoming ones do nothing here.
                                                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                                                    // selectedEpgStart must return a numeric start
                                                    // time in epoch seconds, or parseLong throws.
                                                    FullscreenActivity.this.archiveTime = Long.parseLong(FullscreenActivity.this.selectedEpgStart());
                                                    FullscreenActivity.this.externalPlayer = true;
                                                    FullscreenActivity.this.statusText.setText("External player");
                                                    if (currentTimeMillis > FullscreenActivity.this.archiveTime && FullscreenActivity.this.hasAccess) {
                                                        FullscreenActivity.this.playArchiveExternally(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime);
                                                    }
                                                    return true;
                                                case KeyEvent.KEYCODE_Y:
                                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                                case KeyEvent.KEYCODE_BUTTON_L1:
                                                case KeyEvent.KEYCODE_CHANNEL_UP:
                                                case KeyEvent.KEYCODE_PROG_YELLOW:
                                                    // Yellow, rewind and channel-up step one day back
                                                    // when access exists.
                                                    if (FullscreenActivity.this.hasAccess) {
                                                        FullscreenActivity.this.scrollUp(FullscreenActivity.this.epgList);
                                                    }
                                                    return true;
                                                case KeyEvent.KEYCODE_BUTTON_A:
                                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                                    // The A and thumb buttons play a past programme in
                                                    // the app from its start.
                                                    long currentTimeMillis2 = System.currentTimeMillis() / 1000;
                                                    FullscreenActivity.this.archiveTime = Long.parseLong(FullscreenActivity.this.selectedEpgStart());
                                                    if (currentTimeMillis2 > FullscreenActivity.this.archiveTime && FullscreenActivity.this.hasAccess) {
                                                        FullscreenActivity.this.arcLoaded = false;
                                                        FullscreenActivity.this.closeEpgView();
                                                        FullscreenActivity.this.startArcPlayback(0);
                                                    }
                                                    return true;
                                                default:
                                                    break;
                                            }
                                            return true;
                                        }
                                        // Key presses: left pages up, right pages down once armed,
                                        // F and next jump to the last row, W and previous to the
                                        // first, and R, search and red toggle a timer.
                                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                                            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                                                if (keyCode != KeyEvent.KEYCODE_F) {
                                                    if (keyCode != KeyEvent.KEYCODE_R) {
                                                        if (keyCode == KeyEvent.KEYCODE_W) {
                                                            FullscreenActivity.this.epgList.setSelection(0);
                                                            return true;
                                                        }
                                                        if (keyCode != KeyEvent.KEYCODE_SEARCH && keyCode != KeyEvent.KEYCODE_PROG_RED) {
                                                            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                                                FullscreenActivity.this.epgList.setSelection(FullscreenActivity.this.epgList.getAdapter().getCount() - 1);
                                                                return true;
                                                            }
                                                            if (keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                                                return true;
                                                            }
                                                            FullscreenActivity.this.epgList.setSelection(0);
                                                            return true;
                                                        }
                                                    }
                                                    // R, SEARCH and PROG_RED toggle the timer of an upcoming programme
                                                    if (FullscreenActivity.this.epgAdapter.isUpcoming(FullscreenActivity.this.epgList.getSelectedItemPosition())) {
                                                        FullscreenActivity.this.archiveTime = Long.parseLong(HttpJsonUtil.parseJsonObject(FullscreenActivity.this.epgList.getAdapter().getItem(FullscreenActivity.this.epgList.getSelectedItemPosition()).toString()).optString("start"));
                                                        if (FullscreenActivity.this.epgList.getSelectedView() != null) {
                                                            View timerItem = FullscreenActivity.this.epgList.getSelectedView().findViewById(R.id.eachTimerItem);
                                                            if (timerItem != null) {
                                                                if (FullscreenActivity.this.toggleTimer(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime)) {
                                                                    timerItem.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    timerItem.setVisibility(View.GONE);
                                                                }
                                                            }
                                                        }
                                                        // After a toggle the selection moves to the next
                                                        // row, so several timers can be set in a row.
                                                        FullscreenActivity.this.moveSelection(FullscreenActivity.this.epgList, 1);
                                                    }
                                                    return true;
                                                }
                                                FullscreenActivity.this.epgList.setSelection(FullscreenActivity.this.epgList.getAdapter().getCount() - 1);
                                                return true;
                                            }
                                            // startTracking lets a long press be reported, and
                                            // firstPress records whether this is the first
                                            // press or a repeat.
                                            keyEvent.startTracking();
                                            FullscreenActivity.this.firstPress = keyEvent.getRepeatCount() == 0;
                                            if (FullscreenActivity.this.groupMenuVisible) {
                                                FullscreenActivity.this.scrollSelection(FullscreenActivity.this.epgList, FullscreenActivity.this.rowsPerPage);
                                            }
                                            return true;
                                        }
                                        // Left pages up; from the top row, scrollSelection moves
                                        // to the previous day instead.
                                        keyEvent.startTracking();
                                        FullscreenActivity.this.firstPress = keyEvent.getRepeatCount() == 0;
                                        FullscreenActivity.this.scrollSelection(FullscreenActivity.this.epgList, FullscreenActivity.this.rowsPerPage * -1);
                                        return true;
                                }
                            }
                            return false;
                        }
                    });
                    // Clicking a past programme starts catch-up in the app; clicking an upcoming
                    // one toggles its timer.
                    this.epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            long currentTimeMillis = System.currentTimeMillis() / 1000;
                            FullscreenActivity.this.archiveTime = Long.parseLong(HttpJsonUtil.parseJsonObject(adapterView.getAdapter().getItem(i).toString()).optString("start"));
                            if (currentTimeMillis > FullscreenActivity.this.archiveTime && FullscreenActivity.this.hasAccess) {
                                if (FullscreenActivity.this.arcLoaded) {
                                    // When the EPG was opened for a highlighted list row,
                                    // channelJson comes from that row. Otherwise it comes from the
                                    // channel at archivePos.
                                    FullscreenActivity.this.channelJson = HttpJsonUtil.parseJsonObject(FullscreenActivity.this.channelList.getSelectedItem().toString());
                                } else {
                                    FullscreenActivity.this.channelJson = HttpJsonUtil.parseJsonObject(FullscreenActivity.this.channels.optJSONObject(Integer.parseInt(FullscreenActivity.this.archivePos)).toString());
                                }
                                FullscreenActivity.this.arcLoaded = false;
                                FullscreenActivity.this.closeEpgView();
                                FullscreenActivity.this.startArcPlayback(0);
                            }
                            if (FullscreenActivity.this.epgAdapter.isUpcoming(i)) {
                                if (view != null) {
                                    View timerItem = view.findViewById(R.id.eachTimerItem);
                                    if (timerItem != null) {
                                        if (FullscreenActivity.this.toggleTimer(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime)) {
                                            timerItem.setVisibility(View.VISIBLE);
                                        } else {
                                            timerItem.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                FullscreenActivity.this.moveSelection(FullscreenActivity.this.epgList, 1);
                            }
                        }
                    });
                    // A long click sends a past programme to an external player and toggles the
                    // timer of an upcoming one.
                    this.epgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                            long currentTimeMillis = System.currentTimeMillis() / 1000;
                            FullscreenActivity.this.archiveTime = Long.parseLong(HttpJsonUtil.parseJsonObject(adapterView.getAdapter().getItem(i).toString()).optString("start"));
                            FullscreenActivity.this.externalPlayer = true;
                            FullscreenActivity.this.statusText.setText("External player");
                            if (currentTimeMillis > FullscreenActivity.this.archiveTime && FullscreenActivity.this.hasAccess) {
                                FullscreenActivity.this.playArchiveExternally(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime);
                            }
                            if (FullscreenActivity.this.epgAdapter.isUpcoming(i)) {
                                if (view != null) {
                                    View timerItem = view.findViewById(R.id.eachTimerItem);
                                    if (timerItem != null) {
                                        if (FullscreenActivity.this.toggleTimer(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime)) {
                                            timerItem.setVisibility(View.VISIBLE);
                                        } else {
                                            timerItem.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                FullscreenActivity.this.moveSelection(FullscreenActivity.this.epgList, 1);
                            }
                            return true;
                        }
                    });
                    // On each selection, the previous row's title stops scrolling and loses its
                    // timer hint. A truncated title starts scrolling after 600 ms, and the timer
                    // button text follows the row's timer marker.
                    this.epgList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            if (FullscreenActivity.this.focusedEpgView != null) {
                                FullscreenActivity.this.focusedEpgView.setEllipsize(TextUtils.TruncateAt.END);
                            }
                            if (FullscreenActivity.this.focusedTimerView != null) {
                                FullscreenActivity.this.focusedTimerView.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                FullscreenActivity.this.arcEpgView = view.findViewById(R.id.eachArcEPG);
                                FullscreenActivity.this.arcTimerView = view.findViewById(R.id.eachArcTimer);
                                FullscreenActivity.this.mainHandler.removeCallbacks(FullscreenActivity.this.ellipsizeRunnable);
                                if (!(FullscreenActivity.this.arcEpgView == null || FullscreenActivity.this.arcEpgView.getLayout() == null || FullscreenActivity.this.arcEpgView.getLayout().getEllipsisCount(1) <= 0)) {
                                    FullscreenActivity.this.mainHandler.postDelayed(FullscreenActivity.this.ellipsizeRunnable, 600);
                                }
                                if (FullscreenActivity.this.arcTimerView != null && FullscreenActivity.this.epgAdapter.isUpcoming(i)) {
                                    FullscreenActivity.this.arcTimerView.setVisibility(View.VISIBLE);
                                }
                                FullscreenActivity.this.focusedEpgView = FullscreenActivity.this.arcEpgView;
                                FullscreenActivity.this.focusedTimerView = FullscreenActivity.this.arcTimerView;
                                if (view.findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
                                    FullscreenActivity.this.timerButtonText.setText(FullscreenActivity.this.getString(R.string.stop_timer));
                                } else {
                                    FullscreenActivity.this.timerButtonText.setText(FullscreenActivity.this.getString(R.string.set_timer));
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            Logger.logMessage("onNothingSelected");
                        }
                    });
                }
            }
        }
    }

    private void updateArchiveDay() {
        // Sets the refresh moment to now shifted by dayOffset whole days in seconds: dayOffset
        // 2 adds 172800. The int product overflows past about 24855 days.
        this.archiveDay = Long.valueOf((System.currentTimeMillis() / 1000) + ((long) (this.dayOffset * 24 * 60 * 60)));
    }

    /**
     * Opens the audio and subtitle panel for the current stream. The lists are built from
     * trackInfo only while empty, so they stay the same within one stream; without audio tracks
     * nothing opens. List position p + 1 holds audio track p, and position s + 2 holds subtitle
     * position s.
     */
    private void showTrackList() {
        buildAudioTracks();
        collectSubtitleTracks();
        if (audioTracks.size() == 0) return;
        hideExitConfirm();
        audioListContainer.setVisibility(View.VISIBLE);

        final TrackAdapter adapter = new TrackAdapter(audioTracks, subtitleTracks);

        audioList.setAdapter(adapter);

        // With one audio track and no subtitles there is nothing to choose, so an empty selector
        // hides the highlight.
        if (audioTracks.size() <= 1 && subtitleTracks.size() < 1) {
            audioList.setSelector(new StateListDrawable());
        } else {
            resolveCacheKey();
            loadSubtitlePreference();
            audioList.setSelector(R.drawable.list_selector);

            // The saved key is matched to its row. A key that is not in the list leaves the
            // previous audioTrackPosition.
            if (audioTrackKey != null) {
                for (int i = 0; i < audioTracks.size(); i++) {
                    if (audioTrackKey.equals(audioTracks.get(i).getId())) {
                        audioTrackPosition = i;
                    }
                }
            }

            // A key containing "off" is overwritten on every pass. It ends at audioTracks.size() +
            // subtitleTracks.size(), the position after the last subtitle.
            if (subtitleTrackKey != null) {
                for (int i = 0; i < subtitleTracks.size(); i++) {
                    if (subtitleTrackKey.contains("off")) {
                        subtitleTrackPosition = audioTracks.size() + i + 1;
                    } else if (subtitleTrackKey.equals(subtitleTracks.get(i).getId())) {
                        subtitleTrackPosition = audioTracks.size() + i;
                    }
                }
            }

            // lastTrackType records which kind of track was last chosen (1 for audio, 3 for
            // subtitles), so the panel opens with the cursor on that row; the offsets 2 and 1 skip
            // the header rows above each section.
            if (lastTrackType != 1) {
                audioList.setSelection(subtitleTrackPosition + 2);
            } else {
                audioList.setSelection(audioTrackPosition + 1);
            }
        }

        audioList.requestFocus();

        audioList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Navigation, confirm and volume keys are left to the list itself
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        return false;
                    default:
                        break;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            hideTrackPanel();
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                            // The first field of the row's id is 1 for audio and 3 for subtitles,
                            // as buildAudioTracks and collectSubtitleTracks build them. Choosing
                            // another audio row (in a list of more than 2 rows) or another
                            // subtitle row applies it. Choosing the current row closes the panel.
                            int type = VideoUrlResolver.getFirstField(getTrackIdAt(audioList.getSelectedItemPosition()));

                            if (type == 1 && audioList.getCount() > 2 && audioList.getSelectedItemPosition() != audioTrackPosition + 1) {
                                selectAudioTrack(getTrackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
                                adapter.notifyDataSetChanged();
                            } else if (type == 3 && audioList.getSelectedItemPosition() != subtitleTrackPosition + 2) {
                                selectSubtitleTrack(getTrackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
                                adapter.notifyDataSetChanged();
                            } else {
                                lastTrackType = type;
                                hideTrackPanel();
                            }
                            return true;
                        }
                        default:
                            return true;
                    }
                }
                // Left and right jump to the first and last row, because moveTrackSelection clamps
                // a step of the full list length to an end.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        moveTrackSelection(audioList, audioList.getCount() * -1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        moveTrackSelection(audioList, audioList.getCount());
                        return true;
                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_CAPTIONS:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    case 999999999:
                        hideTrackPanel();
                        return true;
                    default:
                        return true;
                }
            }
        });

        // A click works like the A button.
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int type = VideoUrlResolver.getFirstField(getTrackIdAt(position));
                if (type == 1 && audioList.getCount() > 2 && position != audioTrackPosition + 1) {
                    selectAudioTrack(getTrackIdAt(position), position - 1);
                    adapter.notifyDataSetChanged();
                } else if (type == 3 && position != subtitleTrackPosition + 2) {
                    selectSubtitleTrack(getTrackIdAt(position), position - 2);
                    adapter.notifyDataSetChanged();
                } else {
                    lastTrackType = type;
                    hideTrackPanel();
                }
            }
        });
    }

    /**
     * Hides in two stages. With the info panel open, only the panel closes and focus returns to
     * the bar; otherwise the bar itself goes.
     */
    private void hideControls() {
        if (infoLayout.getVisibility() == View.VISIBLE &&
                infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
            controlLayout.requestFocus();
        } else if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        }
        // The pending hide and the infobar refresh are cancelled so they do not run after the
        // controls are already hidden.
        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(infobarRefreshRunnable);
    }

    /**
     * Rebuilds the archive URL from archiveTime plus archiveResetValue and prepares it again; this
     * is how catch-up seeks take effect.
     */
    private void reloadArchiveStream() {
        buildArchiveUrl();
        initPlayer();

        if (infoLayout.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        statusText.setText(getResources().getText(R.string.connecting));
    }


    private void hideTrackPanel() {
        audioListContainer.setVisibility(View.GONE);
        focusPlayerIfVisible();
    }

    public static void hideKeyboard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Saves the key as "audio-" plus the channel number. "ext" channels all share that number, so
     * their position is used instead, as in resolveCacheKey.
     */
    private void saveAudioTrack(String trackKey) {
        FileStorage.writeFile("audio-" + ((channelNumber.equals("ext")) ? channelPos : channelNumber), trackKey);
    }

    /**
     * Moves only to an end. A step past the last row selects it, a step to 0 or below selects the
     * first row, and any smaller step leaves the selection unchanged.
     */
    private void moveTrackSelection(ListView list, int dpad) {
        if (list.getSelectedItemPosition() + dpad >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if (list.getSelectedItemPosition() + dpad <= 0) {
            list.setSelection(0);
        }
    }

    /**
     * Lists the recently watched channels other than the current one, newest first, and switches
     * to the one picked. Pressing C or last-channel again cycles the highlight and switches 1.5
     * seconds after the last press.
     */
    private void showHistoryPanel() {
        hideExitConfirm();
        previousChannel = channelIndex;

        // LinkedHashMap keeps insertion order, so the rows follow recentChannels.
        recentChannelNames.clear();

        // Index 0 of recentChannels is skipped, so the panel lists only the remaining entries, keyed
        // by their channel index.
        for (int i = 1; i < recentChannels.size(); i++) {
            JSONObject channel = channels.optJSONObject(recentChannels.get(i));
            recentChannelNames.put(recentChannels.get(i), channel.optString("chName"));
        }

        historyList.setVisibility(View.VISIBLE);
        HistoryAdapter adapter = new HistoryAdapter(recentChannelNames);
        historyList.setAdapter(adapter);

        historyList.setSelection(0);
        historyList.requestFocus();
        // The row id is taken as the channel index, so selectedChannelId is what
        // historyAutoSelectTask switches to.
        selectedChannelId = getItemIdAt(historyList.getSelectedItemPosition());

        historyList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Navigation, confirm and volume keys are left to the list itself
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        // Any navigation cancels the pending automatic switch.
                        mainHandler.removeCallbacks(historyAutoSelectTask);
                        return false;
                    default:
                        break;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Left only scrolls once it has been released inside the panel
                            groupMenuVisible = true;
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            hideHistoryPanel();
                            selectChannel(getItemIdAt(historyList.getSelectedItemPosition()));
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            mainHandler.removeCallbacks(historyAutoSelectTask);
                            hideHistoryPanel();
                            return true;
                        default:
                            return true;
                    }
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (groupMenuVisible) {
                            moveChannelSelection(historyList, historyList.getCount() * -1);
                            mainHandler.removeCallbacks(historyAutoSelectTask);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        moveChannelSelection(historyList, historyList.getCount());
                        mainHandler.removeCallbacks(historyAutoSelectTask);
                        return true;
                    case KeyEvent.KEYCODE_C:
                    case KeyEvent.KEYCODE_LAST_CHANNEL: {
                        mainHandler.removeCallbacks(historyAutoSelectTask);
                        // Each press restarts the 1.5-second countdown and moves one row down,
                        // wrapping to the top after the last row.
                        mainHandler.postDelayed(historyAutoSelectTask, 1500);
                        Integer pos = historyList.getSelectedItemPosition();
                        pos++;
                        if (pos > historyList.getCount() - 1) {
                            pos = 0;
                        }
                        historyList.setSelection(pos);
                        selectedChannelId = getItemIdAt(pos);
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });

        // A truncated name starts scrolling 600 ms after its row is selected.
        historyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastFocusedItemText != null) {
                    lastFocusedItemText.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (view != null) {
                    focusedItemText = view.findViewById(R.id.historyItem);
                    mainHandler.removeCallbacks(infoMarquee);
                    if (focusedItemText != null && focusedItemText.getLayout() != null && focusedItemText.getLayout().getEllipsisCount(1) > 0) {
                        mainHandler.postDelayed(infoMarquee, 600);
                    }
                    lastFocusedItemText = focusedItemText;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                hideHistoryPanel();
                selectChannel(getItemIdAt(position));
            }
        });
    }

    private void selectAudioTrack(String trackKey, int audioPosition) {
        int groupIndex = VideoUrlResolver.getSecondField(trackKey);
        int trackIndex = VideoUrlResolver.getThirdField(trackKey);
        // Renderer 1's earlier override for the current audioTrackGroups is cleared and
        // applied, then the chosen one is set and applied; a NullPointerException from the
        // selector is logged instead of propagated.
        trackSelection = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        parameters.clearSelectionOverride(1, audioTrackGroups);
        try {
            trackSelector.setParameters(parameters);
            parameters.setSelectionOverride(1, audioTrackGroups, trackSelection);
            trackSelector.setParameters(parameters);
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }
        // The choice is remembered for this stream and saved for the channel.
        lastTrackType = 1;
        audioTrackKey = trackKey;
        audioTrackPosition = audioPosition;
        saveAudioTrack(trackKey);
    }

    /**
     * The shared static bandwidth meter is attached only to the main data source factory. DASH and
     * SmoothStreaming manifests load through a factory without it.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((App) getApplication()).createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void hideHistoryPanel() {
        historyList.setVisibility(View.GONE);
        focusPlayerIfVisible();
    }

    /**
     * Applies a frame-rate option. playIndex is an option index: 2 and up map to modeIds[playIndex
     * - 2], and lower values return to the mode the display had at start. With homeCheck the
     * change is only scheduled, by setting refreshCheckCount to 1 and running
     * matchDisplayRefreshRate after 1.2 seconds.
     */
    private void switchDisplayMode(int playIndex, boolean homeCheck) {
        if (Util.SDK_INT >= Build.VERSION_CODES.M || App.isFireTv) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            delayHandler.removeCallbacks(modeSwitchRunnable);
            if (homeCheck) {
                refreshCheckCount = 1;
                delayHandler.postDelayed(modeSwitchRunnable, 1200);
            } else {
                try {
                    refreshCheckCount = 0;
                    currentMode2 = display.getMode();

                    if (playIndex - 2 < 0) {
                        int currentIndex = targetModeIndex;
                        if (currentIndex != currentModeIndex) {
                            // Setting preferredDisplayModeId in the window attributes asks the
                            // system to switch the display.
                            params.preferredDisplayModeId = modeIds.get(currentModeIndex);
                            window.setAttributes(params);
                            currentMode2 = displayModes[currentModeIndex];
                            lastModeIndex = currentModeIndex;
                            targetModeIndex = currentModeIndex;
                        }
                    } else {
                        // Switches only when the wanted mode differs from the one the display
                        // reports.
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

    /**
     * Chooses the ExoPlayer source from the content type: 0 builds DASH, 1 SmoothStreaming, 2 HLS
     * and 3 a progressive source; anything else throws. A non-empty override extension decides the
     * type instead of the URL, so a URL with "m3u8" only in its query is still treated as HLS.
     */
    private MediaSource buildMediaSource(
            Uri uri, String overrideExtension) {
        int type;
        if (TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType(uri);
        } else {
            type = Util.inferContentType("." + overrideExtension);
        }
        switch (type) {
            case 0:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case 1:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(uri);
            case 2:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case 3:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Same end-only clamping as moveTrackSelection, used for the history list.
     */
    private void moveChannelSelection(ListView list, int dpad) {
        if (list.getSelectedItemPosition() + dpad >= list.getAdapter().getCount()) {
            list.setSelection(list.getAdapter().getCount() - 1);
        } else if (list.getSelectedItemPosition() + dpad <= 0) {
            list.setSelection(0);
        }
    }

    /**
     * Saves the key as "subs-" plus the channel number, or the position for "ext" channels.
     */
    private void saveSubtitleTrack(String trackKey) {
        FileStorage.writeFile("subs-" + ((channelNumber.equals("ext")) ? channelPos : channelNumber), trackKey);
    }

    /**
     * Computes the channel range (firstChannelPos, lastChannelPos] for the current group from the "pos"
     * fields in channels[0]; the last group ends at channelCount.
     */
    private void updateGroupRange() {
        if (currentGroup > 0) {
            isFavouritesGroup = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            isFavouritesGroup = false;
        }
        if (currentGroup > 0) {
            // Example with group "pos" values 0, 40 and 75 and 90 channels: group 2 starts after
            // 40 and ends at 75, covering 41 to 75. Group 3 is the last and ends at channelCount,
            // 90.
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                lastChannelPos = channelCount;
            } else {
                lastChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        } else if (!isFavouritesGroup) {
            // With all channels shown, the range runs to channelCount, or stops before the first
            // group flagged "new", so zapping leaves that group out.
            firstChannelPos = 0;
            lastChannelPos = channelCount;
            for (int i = 0; i < groupCount; i++) {
                boolean newChannelFlag = channels.optJSONArray(0).optJSONObject(i).optBoolean("new");
                if (newChannelFlag) {
                    lastChannelPos = channels.optJSONArray(0).optJSONObject(i).optInt("pos");
                    break;
                }
            }
        } else {
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                lastChannelPos = channelCount;
            } else {
                lastChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        }
    }

    /**
     * Sends a "Launch"/"Settings" analytics event and starts NoListActivity.
     */
    private void openSettings() {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Launch");
        event.setAction("Settings");
        tracker.send(event.build());
        Intent settingsIntent = new Intent(this, NoListActivity.class);
        startActivity(settingsIntent);
    }

    private void selectSubtitleTrack(String trackKey, int subtitlePosition) {
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        // "3-off" disables renderer 3 instead of selecting a track; any other key re-enables it
        // with the chosen track from textTrackGroups.
        if (trackKey.equals("3-off")) {
            parameters.setRendererDisabled(3, true);
            try {
                trackSelector.setParameters(parameters);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            lastTrackType = 1;
        } else {
            int groupIndex = VideoUrlResolver.getSecondField(trackKey);
            int trackIndex = VideoUrlResolver.getThirdField(trackKey);
            trackSelection = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            parameters.setSelectionOverride(3, textTrackGroups, trackSelection);
            parameters.setRendererDisabled(3, false);
            try {
                trackSelector.setParameters(parameters);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            lastTrackType = 3;
        }
        // The key is saved even for "3-off", which loadSubtitlePreference then reads back as no
        // subtitles.
        subtitleTrackKey = trackKey;
        subtitleTrackPosition = subtitlePosition;
        saveSubtitleTrack(trackKey);
    }

    /**
     * Empties the channel menu's EPG box and hides its progress bar.
     */
    private void clearInfoViews() {
        currentProgramTitle.setText("");
        nextProgramText.setText("");
        descriptionText.setText("");
        currentProgramTime.setText("");
        nextProgramTime.setText("");

        programProgress.setProgress(0);
        programProgress.setVisibility(View.GONE);
        menuDescIcon.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Starts the current streamUri. Track state is reset first and the channel's saved audio and
     * subtitle keys are loaded. The user agent is applied next, because the data source factory
     * depends on it. The player is built only when releasePlayer has cleared it; otherwise the
     * existing one is prepared again.
     */
    private void initPlayer(){
        resetTrackSelection();
        loadAudioPref();
        loadSubtitlePreference();
        updateUserAgent();

        // Медиаплеер
        if (player == null) {
            RenderersFactory renderersFactory = ((App) getApplication()).createRenderersFactory(true);
            trackSelector = new PreferredTrackSelector();
            // Buffer durations come from loadBufferSettings: the minimum, the maximum, the buffer
            // needed before playback and the buffer needed after a rebuffer. The allocator hands
            // out 64 KiB segments.
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setAllocator(
                    new DefaultAllocator(
                            true,
                            65536));
            loadControlBuilder.setBufferDurationsMs(
                    minBufferMs,
                    maxBufferMs,
                    playbackBufferMs,
                    rebufferMs);
            loadControlBuilder.setTargetBufferBytes(-1);
            // Time thresholds take priority over the byte limit.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl control = loadControlBuilder.createDefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, control);
            player.addListener(new PlayerEventListener());
            playerView.setPlayer(player);
        }

        String manifestExtension = "";
        if (streamUri.toString().contains("m3u8")){
            manifestExtension = "m3u8";
        }

        if (player != null) {
            DefaultTrackSelector.ParametersBuilder paramsBuilder = trackSelector.buildUponParameters();
            // Subtitles stay off unless a subtitle key was loaded for this channel.
            if (subtitleTrackKey == null) {
                paramsBuilder.setRendererDisabled(3, true);
            } else {
                paramsBuilder.setRendererDisabled(3, false);
            }
            try {
                trackSelector.setParameters(paramsBuilder);
            }
            catch (NullPointerException e){
                Logger.logError(e);
            }

            // A zap type other than "0" keeps the last frame on screen while the new stream
            // starts, except during a retry.
            if (!zapTypeSetting.equals("0") && !retryPending){
                playerView.setKeepContentOnPlayerReset(true);
            }
            else {
                playerView.setKeepContentOnPlayerReset(false);
            }

            // Prepared with position and state reset, then started at the saved volume and with
            // the channel's saved aspect.
            player.prepare(buildMediaSource(streamUri, manifestExtension), true, true);
            player.setVolume(this.volume / 100f);
            applyAspectRatio("auto");
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Sets or removes a timer for the programme starting at epoch on the channel at indexKey, and
     * returns true when one was set. The entries are strings, so the check looks for the quoted
     * value in the array's text. On removal the array held in timers is edited in place. All
     * timers are saved to "allTimers" either way.
     */
    private boolean toggleTimer(final String indexKey, final Long epoch) {
        JSONArray timerList = new JSONArray();
        boolean result = false;
        if ((timers.length() != 0) && (timers.optJSONArray(indexKey) != null)) {
            timerList = timers.optJSONArray(indexKey);
        }
        if (timerList.toString().contains("\"" + epoch + "\"")) {
            final int length = timerList.length();
            for (int i = 0; i < length; i++) {
                if (timerList.optString(i).equals(String.valueOf(epoch))) {
                    timerList.remove(i);
                    break;
                }
            }
        }
        else {
            try {
                timers.put(indexKey, timerList.put(String.valueOf(epoch)));
                result = true;
            }
            catch (JSONException e){
                Logger.logError(e);
            }
        }
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
        FileStorage.writeFile("allTimers", timers.toString());
        return result;
    }

    /**
     * Closes the channel menu's EPG box and returns focus to the channel menu.
     */
    private void hideInfoBar(){
        bottomBar.setVisibility(View.GONE);
        chanMenuOuter.requestFocus();
        infoBarVisible = false;
        clearInfoViews();
    }

    /**
     * True when any cause in a source error's chain is a BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e){
        // 0 - ошибка источника
        if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Runs every second through timerCheckRunnable. Past timers are removed and saved. A timer
     * whose start equals the current second switches to its channel, whose key is the channel
     * index, and the channel view appears one second later. Only the last empty channel entry
     * found in a pass is removed.
     */
    private void checkTimers() {
        if (timers.length() == 0) {
            return;
        }

        long currentEpoch = System.currentTimeMillis()/1000;
        String emptyEntry = "";
        Iterator<String> keys = timers.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            try {
                // Works on a parsed copy of the array and stores it back under its key after each
                // removal.
                JSONArray timerArray = new JSONArray(timers.get(key).toString());
                if (timerArray.length() == 0){
                    emptyEntry = key;
                }
                int length = timerArray.length();
                for (int i = 0; i < length; i++) {
                    long timerEpoch = Long.parseLong(timerArray.optString(i));
                    if (timerEpoch < currentEpoch) {
                        // The index steps back after a removal, so the element that moved into
                        // slot i is checked next.
                        final Object removed = timerArray.remove(i);
                        if (removed != null) {
                            i--;
                            length = timerArray.length();
                        }
                        try {
                            timers.put(key, timerArray);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }
                        FileStorage.writeFile("allTimers", timers.toString());
                    }
                    else if (Long.parseLong(timerArray.optString(i)) == currentEpoch) {
                        previousChannel = channelIndex;
                        // The timer key is the channel position, which is also its index in
                        // channels.
                        channelIndex = Integer.parseInt(key);
                        mainHandler.removeCallbacks(hideRunnable);
                        mainHandler.removeCallbacks(jumpToChannelTask);
                        numberKeyField.setVisibility(View.GONE);
                        hideHistoryPanel();
                        loadCurrentChannelFields();
                        arcLoaded = false;
                        // resetPlayback leaves catch-up and closes the EPG view before the switch.
                        resetPlayback();
                        updateCurrentGroup();
                        FileStorage.writeFile("currentChannel", Integer.toString(channelIndex));
                        mainHandler.removeCallbacks(autoSwitchTask);
                        mainHandler.postDelayed(autoSwitchTask, 1000);
                    }
                }
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // Удаление пустых записей
        if (!emptyEntry.isEmpty()) {
            timers.remove(emptyEntry);
            FileStorage.writeFile("allTimers", timers.toString());
        }
    }

    /**
     * Shows the channel menu's EPG box and installs its keys. Up and down scroll the description,
     * and back and info close it. The guide keys, menu and a long confirm close it and open the
     * full schedule of the highlighted row.
     */
    private void showInfoBar(){
        bottomBar.setVisibility(View.VISIBLE);
        infoBarVisible = true;
        infoScroll.requestFocus();

        infoScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            hideInfoBar();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_GUIDE:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            isLongPress = false;
                            // Долгое нажатие открывает выбор канала
                            if (!firstPress) {
                                hideInfoBar();
                                infoBarVisible = true;
                                if (parseSelectedChannel()) {
                                    loadChannelInfo();
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_M:
                        case KeyEvent.KEYCODE_MENU:
                            if (!App.menuButtonEnabled) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    hideInfoBar();
                    infoBarVisible = true;
                    if (parseSelectedChannel()) {
                        loadChannelInfo();
                    }
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_DEL:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        infoScroll.arrowScroll(View.FOCUS_UP);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        infoScroll.arrowScroll(View.FOCUS_DOWN);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Repeats of a held confirm key set firstPress to false, and the release
                        // uses that to open the schedule. After a long press on the list, the next
                        // press counts as first.
                        event.startTracking();
                        if (!isLongPress){
                            firstPress = (event.getRepeatCount() == 0);
                        }
                        else{
                            firstPress = true;
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private boolean isLastItem(final ListView settingList){
        return settingList.getSelectedItemPosition() == settingList.getCount() - 1;
    }

    /**
     * Adds value to the 0-100 volume, shows the bar and saves the level in "currentVolume"; the
     * player gets volume / 100. Example: 95 + 10 is clamped to 100.
     */
    private void changeVolume(int value){
        // Увеличиваем\уменьшаем громкость
        volume = volume + value;
        if (volume < 0){
            volume = 0;
        }
        if (volume > 100){
            volume = 100;
        }
        if (volumeLayout.getVisibility() == View.GONE){
            volumeLayout.setVisibility(View.VISIBLE);
        }
        // At 0 the mute icon stays on screen and only focus is dropped after 1.5 seconds. Above 0
        // the bar hides after 1.5 seconds.
        if (volume == 0){
            if (muteIcon.getVisibility() == View.GONE){
                muteIcon.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.GONE);
            }
            mainHandler.removeCallbacks(hideVolumeTask);
            mainHandler.removeCallbacks(clearVolumeFocusTask);
            mainHandler.postDelayed(clearVolumeFocusTask, 1500);
        }
        else{
            if (muteIcon.getVisibility() == View.VISIBLE){
                muteIcon.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.VISIBLE);
            }
            mainHandler.removeCallbacks(hideVolumeTask);
            mainHandler.removeCallbacks(clearVolumeFocusTask);
            mainHandler.postDelayed(hideVolumeTask, 1500);
        }
        volumeLayout.requestFocus();
        // While the bar has focus, up and fast-forward raise the volume by 5, down and rewind
        // lower it by 5, and releasing back hides the bar.
        volumeLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            changeVolume(+5);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            changeVolume(-5);
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            return true;
                        default:
                            return false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B: {
                            volumeLayout.setVisibility(View.GONE);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
            }
        });
        volumeBar.setProgress(volume);
        if (player != null){
            player.setVolume(this.volume / 100f);
        }
        FileStorage.writeFile("currentVolume", Integer.toString(volume));
    }

    /**
     * Loads now and next for the highlighted channel list row into the channel menu's EPG box. It
     * uses the local guide when that has the channel; otherwise it asks the server, cancelling any
     * earlier request.
     */
    private void loadMenuEpg() {
        if (!loadSelectedChannel()) {
            return;
        }
        if (channelNumber.equals("ext")){
            clearInfoViews();
            return;
        }

        infoScroll.scrollTo(0, 0);

        if ((LocalEpg.multi != null) && LocalEpg.multi.has(channelNumber)) {
            currentChannelInfo = LocalEpg.getSingle(channelNumber);

            showMenuEpg();
        }
        else {
            if (infobarTask != null) {
                infobarTask.cancel(true);
            }

            infobarTask = new EpgSingleTask("menu").execute();
        }
    }

    private boolean isFirstItem(final ListView settingList) {
        return settingList.getSelectedItemPosition() == 0;
    }

    /**
     * Other sortType values leave the label as it is.
     */
    private void updateSortLabel(){
        if (sortType == 0){
            sortLabel.setText("A-Z");
        }
        else if (sortType == 1){
            sortLabel.setText("Z-A");
        }
        else if (sortType == 2){
            sortLabel.setText("Unsort");
        }
    }

    /**
     * Fills the channel menu's EPG box from currentChannelInfo and opens it. "start2" is both the
     * next programme's start and the current one's end. With start1 3600, start2 5400 and now
     * 4500, the current programme lasts 30 minutes with 15 left, which is 50 percent.
     */
    private void showMenuEpg() {
        long now = System.currentTimeMillis() / 1000;
        if (currentChannelInfo == null){
            clearInfoViews();
        }
        else {
            // Icon priority: the hi-res small set, the small set, the row's small logo, then its
            // logo. The sets are matched on currentChannelKey and loaded by channelNumber, which
            // loadSelectedChannel sets to the same value.
            if (iconSmallHiList.contains("\"" + currentChannelKey + "\"") && !currentChannelKey.equals("ext")) {
                menuDescIcon.setVisibility(View.VISIBLE);
                final RequestCreator creator = Picasso.get().load("https://img.media-host.example/icons_hi/small_hi/" + channelNumber + ".png");
                creator.fit();
                creator.into(menuDescIcon);
            } else if (iconSmallList.contains("\"" + currentChannelKey + "\"") && !currentChannelKey.equals("ext")) {
                menuDescIcon.setVisibility(View.VISIBLE);
                final RequestCreator creator = Picasso.get().load("https://img.media-host.example/icons/small/" + channelNumber + ".png");
                creator.fit();
                creator.into(menuDescIcon);
            } else if ((channelLogoSmall != null) && (!channelLogoSmall.isEmpty())) {
                menuDescIcon.setVisibility(View.VISIBLE);
                final RequestCreator creator = Picasso.get().load(channelLogoSmall);
                creator.fit();
                creator.into(menuDescIcon);
            } else if ((selectedLogo != null) && (!selectedLogo.isEmpty())) {
                menuDescIcon.setVisibility(View.VISIBLE);
                final RequestCreator creator = Picasso.get().load(selectedLogo);
                creator.fit();
                creator.into(menuDescIcon);
            } else {
                menuDescIcon.setVisibility(View.GONE);
            }

            String epg1 = currentChannelInfo.optString("epg1");
            String epg2 = currentChannelInfo.optString("epg2");
            String description = currentChannelInfo.optString("description").replaceAll("<br />","\n");
            if (epg1.isEmpty()) {
                clearInfoViews();
            }
            else {
                int start1 = currentChannelInfo.optInt("start1");
                int start2 = currentChannelInfo.optInt("start2");
                // Идентично start2
                long stop1 = currentChannelInfo.optInt("start2");
                int stop2 = currentChannelInfo.optInt("stop2");
                // Первая программа
                int durationProgram1 = (int)(stop1 - start1)/60;
                int progressProgram1 = (int)Math.ceil((float)(stop1 - now) / 60);
                // Вторая программа
                int durationProgram2 = (int)Math.ceil((float)(stop2 - start2) / 60);
                if (progressProgram1 > 0){
                    programProgress.setVisibility(View.VISIBLE);
                    int percent = Math.round(((float)(durationProgram1 - progressProgram1) / durationProgram1) * 100);
                    programProgress.setProgress(percent);
                }
                // A next programme whose stop is before its start shows 0 minutes.
                if (durationProgram2 < 0){
                    durationProgram2 = 0;
                }
                Date date = new Date(start1*1000L); // *1000 is to convert seconds to milliseconds
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String startTime1 = sdf.format(date);
                Date date2 = new Date(stop1*1000L);
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String stopTime1 = sdf2.format(date2);
                Date date3 = new Date(start2*1000L);
                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                String startTime2 = sdf3.format(date3);
                Date date4 = new Date(stop2*1000L);
                SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                String stopTime2 = sdf4.format(date4);

                currentProgramTime.setText(startTime1 + " - " + stopTime1 + " / " + durationProgram1 + " min / " + "+" + Integer.toString(progressProgram1));
                this.nextProgramTime.setText(startTime2 + " - " + stopTime2 + " / " + durationProgram2 + " min");
                currentProgramTitle.setText(epg1);
                nextProgramText.setText(epg2);
                if (!description.isEmpty()){
                    descriptionText.setText(description);
                }
                else{
                    descriptionText.setText("");
                }
                showInfoBar();
            }
        }
    }

    /**
     * Blocking request for the archive guide of the day containing archiveDay; the result replaces
     * epgData. It is called from worker threads and, through startArcPlayback, from the UI thread,
     * which the permissive StrictMode policy in onCreate allows.
     */
    private void fetchEpgArchive(){

        if (channelNumber == null){
            channelNumber = "ext";
        }

        JSONObject data = new JSONObject();
        try {
            data.put("channel", URLEncoder.encode(channelNumber, "UTF-8"));
            data.put("day", archiveDay);
            data.put("epgId", epgId);
        } catch (JSONException e) {
            Logger.logError(e);
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        epgData = HttpJsonUtil.parseJsonObject(HttpJsonUtil.httpGetJson("https://epg.media-host.example/common/scripts/get_epg_archive.php", data));
    }

    /**
     * Opens the settings list at the last used row, stored in "settingsItem". Clicks run the
     * action rows or cycle a value forward, and left and right cycle values. Up and down wrap at
     * the ends only on a fresh press. Releasing menu or back closes the list through loadSettings.
     */
    private void showSettings() {

        toast.cancel();

        // Скрываем по-быстрому всяческие подсказки

        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(infobarRefreshRunnable);
        infoLayout.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        if (this.volume > 0){
            volumeLayout.setVisibility(View.GONE);
        }

        hideExitConfirm();

        settingsMenuOuter.setVisibility(View.VISIBLE);
        settingsMenuList.announceForAccessibility("Settings");
        if (settingsAdapter == null){
            settingsAdapter = new SettingsAdapter(displayModes, modeIds);
        }
        settingsMenuList.setAdapter(settingsAdapter);
        Integer index = FileStorage.fileExists("settingsItem") ? Integer.parseInt(FileStorage.readFile("settingsItem")): 0;
        settingsMenuList.setSelection(index);
        settingsMenuList.requestFocus();
        settingsMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FileStorage.writeFile("settingsItem", String.valueOf(i));
                String key = settingsAdapter.settingKey(i);
                switch(key){
                    case "newVersion":
                        onPermissionGranted(false);
                        break;
                    case "appRestart":
                        FileStorage.writeFile("plistUpdate", "1");
                        openAccess();
                        break;
                    case "infoMenu":
                        openSettings();
                        break;
                    case "privacyPolicy":
                        openPrivacyPolicy();
                        break;
                    default:
                        adjustSetting(settingsMenuList, 1);
                        break;
                }
            }
        });
        settingsMenuList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_M:
                            if (!App.menuButtonEnabled) {
                                return false;
                            }
                            // A menu release after a long press leaves the settings open; a short
                            // press closes them.
                            if (firstPress) {
                                loadSettings();
                            }
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_PROG_BLUE:
                        case KeyEvent.KEYCODE_L:
                            loadSettings();
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            loadSettings();
                            return true;
                        default:
                            return false;
                    }
                }
                event.startTracking();
                firstPress = (event.getRepeatCount() == 0);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_DEL:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (isLastItem(settingsMenuList) && firstPress) {
                            scrollListToTop(settingsMenuList);
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (isFirstItem(settingsMenuList) && firstPress) {
                            scrollToEnd(settingsMenuList);
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        adjustSetting(settingsMenuList, +1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        adjustSetting(settingsMenuList, -1);
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_M:
                        if (!App.menuButtonEnabled) {
                            return false;
                        }
                        return true;
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_PROG_BLUE:
                    case KeyEvent.KEYCODE_L:
                        return true;
                    default:
                        return false;
                }
            }
        });
        // When accessibility focus moves to a row, the list selection follows it, so the row
        // spoken is the row the keys act on.
        settingsMenuList.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                                                           AccessibilityEvent event) {
                if(event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                {
                    int currentPosition = -1;
                    for (int i = 0; i < host.getChildCount(); i++) {
                        if (host.getChildAt(i) == child) {
                            currentPosition = settingsMenuList.getFirstVisiblePosition() + i;
                            break;
                        }
                    }
                    settingsMenuList.setSelection(currentPosition);
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    // Текущий канал в начало списка недавних, не более 12 записей
    private void addRecentChannel() {
        // Example: [5, 3, 9] with channel 3 playing becomes [3, 5, 9]. A thirteenth entry drops
        // the oldest one.
        int position = recentChannels.indexOf(channelIndex);
        if (position != -1) {
            recentChannels.remove(position);
        }
        recentChannels.add(0, channelIndex);
        if (recentChannels.size() > 12) {
            recentChannels.remove(recentChannels.size() - 1);
        }
    }

    /**
     * Runs on the worker thread from EpgLoadTask, and always asks the server first. The server's
     * answer is used when it holds more than the group array. The exception is when no update was
     * requested and a private list and a cached "chData" both exist; then the cache wins. Without
     * either source, NoListActivity starts.
     */
    private void loadChannelList() {
        Logger.logMessage("loadChannelList start!");
        backupName = FileStorage.readFile("myUzer");
        appName2 = FileStorage.readFile("privateList");
        channelKey = FileStorage.readFile("secret");
        epgId = FileStorage.readFile("epgId");
        JSONObject jsonObject = new JSONObject();
        try {
            // The stored identifiers and an archive flag of 0 go in the request.
            jsonObject.put("cid", backupName);
            jsonObject.put("keep", appName2);
            jsonObject.put("secret", channelKey);
            jsonObject.put("arc", 0);
        } catch (JSONException e) {
            Logger.logError(e);
        }

        JSONArray parsedData = HttpJsonUtil.parseChannelStream(
                HttpJsonUtil.openStreamWithParams("https://scripts.tvlists.example/common/scripts/get_data_local_fs.php", jsonObject));
        this.channels = parsedData;

        if (!FileStorage.fileExists("chListUpdate") && FileStorage.fileExists("privateList") && FileStorage.fileExists("chData")) {
            Logger.logMessage("Reading chData from Memory!");
            parsedData = HttpJsonUtil.parseChannelStream(HttpJsonUtil.openLocalFile("chData"));
            this.channels = parsedData;
            if (parsedData.length() > 1) {
                this.groups = this.channels.optJSONArray(0);
            }
        } else {
            if (this.channels.length() > 1) {
                Logger.logMessage("Reading chData from Server!");
                this.groups = this.channels.optJSONArray(0);
                // A fresh server list deletes the "chListUpdate" and "sortSet" files.
                FileStorage.deleteFile("chListUpdate");
                FileStorage.deleteFile("sortSet");
            } else if (FileStorage.fileExists("chData") && !FileStorage.fileExists("chListUpdate")) {
                Logger.logMessage("Reading rescue chData from Memory!");
                JSONArray cachedChannels = HttpJsonUtil.parseChannelStream(HttpJsonUtil.openLocalFile("chData"));
                this.channels = cachedChannels;
                if (cachedChannels.length() > 1) {
                    this.groups = this.channels.optJSONArray(0);
                }
            } else {
                Intent intent = new Intent(this, NoListActivity.class);
                startActivity(intent);
            }
        }
        // onChannelsLoaded builds the guide request for the channels just loaded.
        if (this.channels.length() > 1) {
            onChannelsLoaded();
        }
    }

    /**
     * Re-reads the stored settings. It also closes the settings panel, which is why the settings
     * close keys call it.
     */
    private void loadSettings() {
        this.settingsMenuOuter.setVisibility(View.GONE);
        loadLrButtonSetting();
        loadFfrwButtonSetting();
        loadBufferSettings();
        loadZapType();
        // The last watched channel (not over ensureDefaultPlaylist's placeholder) and the chosen
        // sort order, as playChannel and sortChannels stored them.
        if (FileStorage.fileExists("currentChannel") && channelCount > 1) {
            channelIndex = Integer.parseInt(FileStorage.readFile("currentChannel"));
        }
        if (FileStorage.fileExists("chSortType")) {
            sortType = Integer.parseInt(FileStorage.readFile("chSortType"));
        }
        // The timers as toggleTimer and checkTimers stored them, before the channel list's
        // adapter takes the object.
        if (FileStorage.fileExists("allTimers") && channelAdapter == null) {
            timers = HttpJsonUtil.parseJsonObject(FileStorage.readFile("allTimers"));
        }
        // The clock and the volume as toggleClock and the volume keys stored them.
        if (FileStorage.readFile("fsClock").equals("off")) {
            clockView.setVisibility(View.GONE);
        }
        if (FileStorage.fileExists("currentVolume")) {
            volume = Integer.parseInt(FileStorage.readFile("currentVolume"));
        }
    }

    /**
     * Moves the selection by direction rows like moveSelection, without the timer text. The
     * favourite keys use it to step to the next row.
     */
    private void scrollList(ListView listView, int direction) {
        int index = listView.getSelectedItemPosition() + direction;
        boolean matchesAdapter = (index >= listView.getAdapter().getCount());
        if (matchesAdapter) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (index < 0) {
            listView.setSelection(0);
        } else if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > this.rowsPerPage - 2) {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, listView.getHeight() - listView.getHeight() / this.rowsPerPage);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, listView.getHeight() / this.rowsPerPage * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    /**
     * Builds epgResponse for the channel list. The server answers for the ids in epgRequest when
     * onChannelsLoaded found channels without a local schedule, and the result is merged with the
     * local guide.
     */
    private void loadEpg() {
        if (this.epgRequest.length() > 0) {
            this.epgResponse = HttpJsonUtil.parseJsonObject(
                    HttpJsonUtil.httpPostGzip("https://epg.tvlists.example/common/scripts/get_epg_multi.php", this.epgRequest));
        }
        if (LocalEpg.schedules != null) {
            this.epgResponse = LocalEpg.getMulti(this.epgResponse);
        }
        if (this.epgResponse != null) {
            // An absent "empty" field gives optString "", which parses to false, so epgEmpty is
            // true only for the literal "true" or a null response.
            this.epgEmpty = Boolean.parseBoolean(this.epgResponse.optString("empty"));
        } else {
            this.epgEmpty = true;
        }
    }

    /**
     * Cycles the highlighted setting through its options by direction and shows the new value.
     * Most settings wrap, so with 4 options 3 + 1 becomes 0. The buffer size stops at its ends
     * unless accessibility is on. Buffer and zap changes set releasePending, so the next start
     * builds a new player.
     */
    private void adjustSetting(ListView lv, int direction) {
        int position = lv.getSelectedItemPosition();
        if (position == -1) {
            return;
        }
        Integer optionCount = settingsAdapter.optionCount(position);
        if (optionCount == 0) {
            return; // No options to cycle through
        }
        View selectedView = lv.getSelectedView();
        TextView tv = selectedView.findViewById(R.id.settingsValue);
        Integer currentValue = settingsAdapter.savedValue(position);
        Integer newItem = currentValue + direction;
        if (settingsAdapter.settingKey(position).equals("bufferSize")) {
            if (accessibilityManager.isEnabled()) {
                if (newItem < 0) {
                    newItem = optionCount - 1;
                }
                if (newItem > optionCount - 1) {
                    newItem = 0;
                }
                releasePending = true;
            } else {
                if (newItem < 0 || newItem > optionCount - 1) {
                    return;
                }
            }
        } else if (settingsAdapter.settingKey(position).equals("newVersion") || settingsAdapter.settingKey(position).equals("appRestart")) {
            return;
        } else {
            if (settingsAdapter.settingKey(position).equals("zapType")) {
                releasePending = true;
            }
            if (newItem < 0) {
                newItem = optionCount - 1;
            }
            if (newItem > optionCount - 1) {
                newItem = 0;
            }
        }

        String newValue = settingsAdapter.applyOption(position, newItem);
        // A frame-rate change is matched after the deferred check that switchDisplayMode
        // schedules.
        if (settingsAdapter.settingKey(position).equals("frameRate")) {
            switchDisplayMode(newItem, true);
        }
        tv.setText(newValue);
        lv.announceForAccessibility(newValue);
    }

    /**
     * Saves the channel as "currentChannel", reads its fields and resolves its stream, releases
     * the player if a setting asked for it, and starts playback. The spinner shows while the bar's
     * inner layout is hidden.
     */
    private void playChannel() {
        FileStorage.writeFile("currentChannel", Integer.toString(channelIndex));

        loadChannelData();
        applyPendingChanges();
        initPlayer();
        if (controlLayout.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves catch-up for live playback. The callers set forceRestart first, so showChannelView
     * restarts the live stream even on the same channel.
     */
    private void hideList() {
        arcState = 0;
        infoPanel.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideRunnable);
        showChannelView();
    }

    /**
     * Cancels the previous toast first, so quick messages replace each other instead of queueing.
     */
    private void showMessage(String message) {
        toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Leaves catch-up, stops the catch-up clock and shows the channel at index.
     */
    private void selectChannel(int index) {
        arcState = 0;
        delayHandler.removeCallbacks(archiveRunnable);
        channelIndex = index;
        showChannelView();
    }

    private void switchToLast() {
        arcState = 0;
        infoPanel.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideRunnable);
        // Index 1 of recentChannels is treated as the previous channel, so with fewer than two
        // entries the current channel stays.
        if (recentChannels.size() > 1) {
            previousChannel = channelIndex;
            channelIndex = recentChannels.get(1);
        }
        showChannelView();
    }

    /**
     * Fills the player's info bar and panel with now and next from currentChannelInfo. Example:
     * start1 3600, start2 5400, stop2 7200 and now 4500 give 30 minutes with "+15" left, 50
     * percent, and "+30" for the next programme.
     */
    private void showEpgInfo() {
        if (currentChannelInfo == null || currentChannelInfo.length() == 0) {
            clearInfoPanel();
        } else {
            long currentTime = System.currentTimeMillis() / 1000L;
            String epg = currentChannelInfo.optString("epg1");
            String epg2 = currentChannelInfo.optString("epg2");
            String epgDesc = currentChannelInfo.optString("description").replaceAll("<br />", "\n");
            if (epg.isEmpty()) {
                clearInfoPanel();
            } else {
                int start = currentChannelInfo.optInt("start1");
                int start2 = currentChannelInfo.optInt("start2");
                // The next programme's start is also the end of the current one
                int startTime = currentChannelInfo.optInt("start2");
                int stop = currentChannelInfo.optInt("stop2");
                int nowDuration = (startTime - start) / 60;
                int nowMinutes = (int) Math.ceil((float) (startTime - currentTime) / 60.0f);
                int nextMinutes = (int) Math.ceil((float) (stop - start2) / 60.0f);
                if (nowMinutes > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    int progress = Math.round((nowDuration - nowMinutes) / (float) nowDuration * 100);
                    progressBar.setProgress(progress);
                }
                if (nextMinutes < 0) {
                    nextMinutes = 0;
                }
                Date startDate = new Date(((long) start) * 1000L);
                String startTimeStr = new SimpleDateFormat("HH:mm").format(startDate);
                Date endDate = new Date(((long) startTime) * 1000L);
                String endTimeStr = new SimpleDateFormat("HH:mm").format(endDate);
                Date nextStartDate = new Date(((long) start2) * 1000L);
                String nextStartTimeStr = new SimpleDateFormat("HH:mm").format(nextStartDate);
                Date nextEndDate = new Date(((long) stop) * 1000L);
                String nextEndTimeStr = new SimpleDateFormat("HH:mm").format(nextEndDate);
                timeView.setText(startTimeStr + " - " + endTimeStr);
                channelEndTime.setText(nextStartTimeStr + " - " + nextEndTimeStr);
                channelEpgNow.setText(epg);
                channelEpgNext.setText(epg2);
                channelInfoTitleText.setText(epg);
                if (!epgDesc.isEmpty()) {
                    channelInfoDescText.setText(epgDesc);
                    channelInfoDescText.setVisibility(View.VISIBLE);
                } else {
                    channelInfoDescText.setText("");
                    channelInfoDescText.setVisibility(View.GONE);
                }
                channelLeftNow.setText("+" + Integer.toString(nowMinutes));
                channelLeftNext.setText("+" + Integer.toString(nextMinutes));
            }
        }
    }

    /**
     * Decides catch-up access for the current channel. A non-empty "chArc" grants it; otherwise
     * access needs the first rule whose URL fragment is in channelUrl and whose channel list
     * contains the quoted channelNumber. Each non-matching fragment resets hasAccess to false.
     * With no rules, or only empty "check" arrays, hasAccess keeps its previous value.
     */
    private boolean checkAccess() {
        if (archiveId.isEmpty()) {
            loop:
            for (int i = 0; i < accessRules.length(); i++) {
                JSONArray checkArray = accessRules.optJSONObject(i).optJSONArray("check");
                String channelsStr = accessRules.optJSONObject(i).optString("channels");
                for (int w = 0; w < checkArray.length(); w++) {
                    if (channelUrl.contains(checkArray.optString(w)) && channelsStr.contains("\"" + channelNumber + "\"")) {
                        hasAccess = true;
                        break loop;
                    } else {
                        hasAccess = false;
                    }
                }
            }
        } else {
            hasAccess = true;
        }
        return hasAccess;
    }

    /**
     * Marks the selected row as a favourite by swapping its number for the favourite marker at the
     * number's size. With false it does nothing.
     */
    private void showFavorite(ListView lv, boolean isShow) {
        if (isShow) {
            View selectedView = lv.getSelectedView();
            if (selectedView == null) return;
            TextView numberText = selectedView.findViewById(R.id.eachMenuNo);
            View favMarker = selectedView.findViewById(R.id.eachMenuFav);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(numberText.getWidth(), numberText.getHeight());
            favMarker.setLayoutParams(params);
            numberText.setVisibility(View.GONE);
            favMarker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the info panel with the programme description, or hides the bar when no programme
     * title is loaded. While the panel has focus, up and down scroll the text, and back, B, I, Y
     * or info close both panel and bar.
     */
    private void showChannelInfoPanel() {
        mainHandler.removeCallbacks(hideRunnable);
        if (channelInfoTitleText.getText().toString().isEmpty()) {
            infoLayout.setVisibility(View.GONE);
            delayHandler.removeCallbacks(infobarRefreshRunnable);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            scrollView.requestFocus();
            scrollView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
                                || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_DEL
                                || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                                || keyCode == KeyEvent.KEYCODE_INFO) {
                            infoPanel.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.GONE);
                            delayHandler.removeCallbacks(infobarRefreshRunnable);
                            return true;
                        }
                        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        FullscreenActivity.this.scrollView.arrowScroll(View.FOCUS_DOWN);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        FullscreenActivity.this.scrollView.arrowScroll(View.FOCUS_UP);
                        return true;
                    }
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
                            || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DEL
                            || keyCode == KeyEvent.KEYCODE_BUTTON_B;
                }
            });
        }
    }

    /**
     * Marks a group change when currentGroup moved since updateCurrentGroup, then restarts
     * EpgRefreshTask, which shows the channel list when done.
     */
    private void reloadChannels() {
        if (currentGroup != previousGroup) {
            groupChanged = true;
        }
        if (epgTask != null) {
            epgTask.cancel(true);
        }
        epgTask = new EpgRefreshTask().execute();
    }

    /**
     * Shows the info bar unless settings are open. In catch-up it shows the archive programme; in
     * live playback it posts infobarRefreshRunnable, which loads now/next and repeats every
     * minute. Releasing back hides the bar, and releasing up, I, Y or info opens the panel.
     */
    private void showInfoOverlay() {
        mainHandler.removeCallbacks(hideRunnable);
        if (settingsMenuOuter.getVisibility() != View.VISIBLE) {
            infoLayout.setVisibility(View.VISIBLE);
            controlLayout.requestFocus();
        }
        if (arcState == 1) {
            showCurrentProgram();
        } else {
            delayHandler.post(infobarRefreshRunnable);
        }
        controlLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
                            || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                        hideControls();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_I
                            || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                        // A held (repeated) key opens the info panel only for the Y button.
                        if (firstPress || !firstPress && keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                            showChannelInfoPanel();
                        }
                        return true;
                    }
                    return false;
                }
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
                        || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B;
            }
        });
    }

    private void applyPendingChanges() {
        if (releasePending) {
            releasePlayer();
            releasePending = false;
        }
    }

    /**
     * Reloads the playing channel's number, URL, name, position and catch-up id, undoing what
     * browsing with loadSelectedChannel or parseSelectedChannel wrote, and hides the channel menu.
     * An index past channelCount falls back to 1.
     */
    private void loadCurrentChannelFields() {
        if (this.channelIndex > this.channelCount) {
            this.channelIndex = 1;
        }
        chanMenuOuter.setVisibility(View.GONE);
        this.channelNumber = this.channels.optJSONObject(this.channelIndex).optString("chNr");
        this.channelUrl = this.channels.optJSONObject(this.channelIndex).optString("chUrl");
        this.channelName = this.channels.optJSONObject(this.channelIndex).optString("chName");
        this.channelPos = this.channels.optJSONObject(this.channelIndex).optString("pos");
        this.archiveId = this.channels.optJSONObject(this.channelIndex).optString("chArc");
    }

    private void showErrorMessage(int messageResId) {
        showStatus(getString(messageResId));
    }

    /**
     * Applies the channel's "agent" value. The data source factory is rebuilt only when the agent
     * changes, and an empty value resets the app's default agent once.
     */
    private void updateUserAgent() {
        if (!userAgentSetting.isEmpty()) {
            if (!userAgentSetting.equals(appliedUserAgent)) {
                appliedUserAgent = userAgentSetting;
                ((App) getApplication()).setUserAgent(appliedUserAgent);
                dataSourceFactory = buildDataSourceFactory(true);
            }
        } else {
            if (!userAgentSetting.equals(appliedUserAgent)) {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = buildDataSourceFactory(true);
            }
            appliedUserAgent = "";
        }
    }

    /**
     * Opens the channel menu at the playing channel; without channels, NoListActivity starts
     * instead. The adapter is created once and later refreshed with new guide data or a new group
     * filter. The group title, the centred selection and the list's key, click, selection and
     * focus listeners are set on every opening.
     */
    private void showChannels() {
        if (channels == null || channels.length() <= 1) {
            Intent intent = new Intent(this, NoListActivity.class);
            startActivity(intent);
            return;
        }
        ellipsizedEpgView = null;
        toast.cancel();
        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(infobarRefreshRunnable);
        infoLayout.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        if (volume > 0) {
            volumeLayout.setVisibility(View.GONE);
        }
        hideExitConfirm();
        // Saved so a back release can restore the channel that played when the menu opened.
        previousChannel = channelIndex;

        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(this, channels, groups, iconSmallList, iconSmallHiList, epgResponse, currentGroup, accessRules, favorites, timers);
        }
        if (channelList.getAdapter() == null) {
            channelList.setAdapter(channelAdapter);
        }
        if (epgNeedsLoad || groupChanged) {
            if (epgNeedsLoad) channelAdapter.setEpgData(epgResponse);
            if (groupChanged) {
                channelAdapter.refilter(channels, groups, currentGroup, favorites);
                groupChanged = false;
            }
            channelAdapter.notifyDataSetChanged();
        }

        // currentGroup counts from 1 for real groups, with 0 meaning all channels. That is why
        // groups is indexed with currentGroup - 1. For example, currentGroup = 3 reads
        // groups[2].
        if (currentGroup != 0) {
            JSONObject p = (groups.optJSONObject(currentGroup - 1));
            String gName = p.optString("name");
            isFavouritesGroup = groups.optJSONObject(currentGroup - 1).optBoolean("new");

            groupTitleView.setText(gName);
            if(isFavouritesGroup) {
                groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                favouriteButtonText.setText("Remove");
            } else {
                groupIcon.setBackgroundResource(R.drawable.groups);
                favouriteButtonText.setText("Favourite");
            }
        }else {
            groupIcon.setBackgroundResource(R.drawable.groups);
            groupTitleView.setText("All channels");
        }

        topArcName.setVisibility(View.GONE);
        topGroupName.setVisibility(View.VISIBLE);
        epgList.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);
        chanMenuOuter.setVisibility(View.VISIBLE);

        menuContainerBottom.setVisibility(View.VISIBLE);
        menuToolPanel.setVisibility(View.VISIBLE);
        settingsMenuList.announceForAccessibility("Channels");

        // Row of the playing channel: index - 1 in all channels, minus the group's "pos" inside a
        // group. Example: group "pos" 40 and channelIndex 45 give row 4.
        int selPos = channelIndex - 1;

        if (currentGroup != 0) {
            JSONObject p = (groups.optJSONObject(currentGroup - 1));
            int pos = Integer.parseInt(p.optString("pos"));
            selPos = selPos - pos;
        }

        // list fits on one page: no padding and no scrollbar
        if (channelList.getCount() <= rowsPerPage) {
            channelList.setPadding(0, 0, 0, 0);
            channelList.setScrollBarSize(0);

        } else { // longer list: room for the scrollbar
            channelList.setPadding(0, 0, 12, 0);
            channelList.setScrollBarSize(8);
        }

        if (accessibilityManager.isEnabled()) {
            channelList.setSelection(selPos);
        } else {
            // keep the selected row in the middle of the list
            channelList.setSelectionFromTop(selPos, (channelList.getHeight() / rowsPerPage) * (rowsPerPage / 2));
        }

        channelList.requestFocus();


        // KEY LISTENER
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    // left to the list itself, see the wrap-around below
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        break;
                    default:
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            // key released
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                case KeyEvent.KEYCODE_H:
                                case KeyEvent.KEYCODE_DEL:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    // Back reloads the playing channel's fields, which also hides
                                    // the menu, and the group that channel belongs to.
                                    channelIndex = previousChannel;
                                    updateCurrentGroup();
                                    loadCurrentChannelFields();
                                    break;

                                case KeyEvent.KEYCODE_M:
                                case KeyEvent.KEYCODE_MENU:
                                    if (!App.menuButtonEnabled) break;
                                    // fall through
                                case KeyEvent.KEYCODE_E:
                                case KeyEvent.KEYCODE_G:
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                case KeyEvent.KEYCODE_GUIDE:
                                case KeyEvent.KEYCODE_PROG_GREEN:
                                    // firstPress is set on key down: it is true only when the
                                    // press had no repeats. So a short press opens the info
                                    // screen, and a held key takes the other branch.
                                    if (firstPress) {
                                        if(parseSelectedChannel())loadChannelInfo();
                                    } else {
                                        loadMenuEpg();
                                    }
                                    return true;

                                case KeyEvent.KEYCODE_I:
                                case KeyEvent.KEYCODE_BUTTON_L1:
                                case KeyEvent.KEYCODE_INFO:
                                    // I, L1 and info open the EPG box of the highlighted row.
                                    loadMenuEpg();
                                    return true;

                                case KeyEvent.KEYCODE_L:
                                case KeyEvent.KEYCODE_BUTTON_X:
                                case KeyEvent.KEYCODE_PROG_BLUE:
                                    // L, X and blue open the group list.
                                    showGroupList();
                                    return true;

                                case KeyEvent.KEYCODE_U:
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case 999999999:
                                    // A short press opens the group list; a held press sends the
                                    // highlighted channel to an external player.
                                    if (firstPress) {
                                        showGroupList();
                                    } else if (loadChannelFields()) {
                                        // A channel with a "par" value needs a PIN unless a
                                        // "parentCode" file exists. The dialog is offered only
                                        // while wrongPinCount is below 3, and beyond that the key
                                        // does nothing.
                                        if (!channelPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                            if (wrongPinCount < 3) {
                                                showPinDialog(channelPar, Integer.parseInt(channelPos));
                                            }
                                        } else {
                                            // The flag is set before launchExternalPlayer so that playback
                                            // goes to the external player.
                                            externalPlayer = true;
                                            statusText.setText("External player");
                                            launchExternalPlayer(channelPos);
                                        }
                                    }
                                    return true;

                                case KeyEvent.KEYCODE_X:
                                    showExitConfirm();
                                    return true;

                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    // A short press plays the highlighted channel after the PIN
                                    // check, and sends "avi" rows to the external player. A held
                                    // press opens the tools menu, with favourite actions when the
                                    // row shows a favourite marker.
                                    if (firstPress) {
                                        if (loadSelectedChannel()) {
                                            // The same PIN gate is applied to the highlighted
                                            // channel, using selectedPar and channelPosition as
                                            // filled by loadSelectedChannel.
                                            if (!selectedPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                                if (wrongPinCount < 3) {
                                                    showPinDialog(selectedPar, Integer.parseInt(channelPosition));
                                                }
                                            } else if (currentChannelKey.equals("avi")) {
                                                launchExternalPlayer(channelPosition);
                                            } else {
                                                loadCurrentChannelFields();
                                                selectChannel(Integer.parseInt(channelPosition));
                                            }
                                        }
                                    } else {
                                        isLongPress = true;
                                        if(channelList.getSelectedView().findViewById(R.id.eachFavItem).getVisibility() != View.VISIBLE
                                                && channelList.getSelectedView().findViewById(R.id.eachMenuFav).getVisibility() != View.VISIBLE){
                                            showToolsMenu(false);
                                        } else {
                                            showToolsMenu(true);
                                        }
                                    }
                                    return true;

                                default:
                                    break;
                            }
                            return true;
                        }

                        // key pressed
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // When lrButtonsSetting is "1", left and right switch groups and the
                                // channel keys page through the list. Otherwise the two roles are
                                // swapped.
                                if (lrButtonsSetting.equals("1")) {
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    // selectGroup wraps values below 1 to groupCount, so left from
                                    // group 1 or from all channels goes to the last group, and
                                    // right from the last goes to group 1. Example with 4 groups:
                                    // left from 1 gives 4.
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                } else {
                                    scrollListBy(channelList, -rowsPerPage);
                                }
                                return true;

                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (lrButtonsSetting.equals("1")) {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                } else {
                                    scrollListBy(channelList, rowsPerPage);
                                }
                                return true;

                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_L2:
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                                if (lrButtonsSetting.equals("1")) {
                                    scrollListBy(channelList, -rowsPerPage);
                                } else {
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                }
                                return true;

                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_BUTTON_R2:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                if (lrButtonsSetting.equals("1")) {
                                    scrollListBy(channelList, rowsPerPage);
                                } else {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                }
                                return true;

                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_PROG_RED:
                                // Outside the favourites group, the highlighted channel is added
                                // (and marked when new) and the selection steps down. Inside it,
                                // the channel is removed.
                                if (!isFavouritesGroup) {
                                    if (addChannelToFavorites()) {
                                        showFavorite(channelList, true);
                                    } else {
                                        showFavorite(channelList, false);
                                    }
                                    scrollList(channelList, 1);
                                } else {
                                    updateFavorites(true);
                                }
                                return true;

                            case KeyEvent.KEYCODE_M:
                            case KeyEvent.KEYCODE_MENU:
                                if (!App.menuButtonEnabled) return true;
                                // fall through
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_G:
                            case KeyEvent.KEYCODE_U:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_GUIDE:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            case KeyEvent.KEYCODE_PROG_GREEN:
                                // a held key is handled as long press on release
                                event.startTracking();
                                firstPress = event.getRepeatCount() == 0;
                                return true;

                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_PROG_YELLOW:
                                // Cycles the sort order and refilters the list.
                                sortType += 1;
                                sortChannels();
                                channelAdapter.refilter(channels, groups, currentGroup, favorites);
                                channelAdapter.notifyDataSetChanged();
                                return true;

                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                return true;

                            case KeyEvent.KEYCODE_W:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                channelList.setSelection(0);
                                return true;

                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_BUTTON_START:
                                // P, play and start send the highlighted channel to an external
                                // player after the PIN check.
                                if (loadChannelFields()) {
                                    if (!channelPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                        if (wrongPinCount < 3) {
                                            showPinDialog(channelPar, Integer.parseInt(channelPos));
                                        }
                                    } else {
                                        externalPlayer = true;
                                        statusText.setText("External player");
                                        launchExternalPlayer(channelPos);
                                    }
                                }
                                return true;

                            default:
                                return true;
                        }// keycode events
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFirstItem(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    scrollToEnd(channelList);
                    return true; // wrap around
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLastItem(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    scrollListToTop(channelList);
                    return true; // wrap around
                }
                return false;
            }
        });


        // Clicking a row plays it after the PIN check. Once three wrong PINs were entered, a
        // locked channel is refused.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view2,
                                    int position, long id) {
                String noteText = parent.getAdapter().getItem(position).toString();
                String chNr = HttpJsonUtil.parseJsonObject(noteText).optString("chNr");
                HttpJsonUtil.parseJsonObject(noteText).optString("chName");
                HttpJsonUtil.parseJsonObject(noteText).optString("chUrl");
                final String pos = HttpJsonUtil.parseJsonObject(noteText).optString("pos");
                final String par = HttpJsonUtil.parseJsonObject(noteText).optString("par");
                currentChannelKey = chNr;

                if (!par.isEmpty() && !FileStorage.fileExists("parentCode")) {
                    if (wrongPinCount < 3) {
                        showPinDialog(par, Integer.parseInt(pos));
                    } else {
                        showMessage("Channel locked!");
                    }
                } else {
                    if (chNr.equals("avi")) {
                        launchExternalPlayer(pos);
                    } else {
                        loadCurrentChannelFields();
                        selectChannel(Integer.parseInt(pos));
                    }
                }
            }
        });


        // A long click opens the tools menu. A missing selected view counts as a non-favourite
        // row.
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view2, int position, long id) {
                isLongPress = true;
                try {
                    if(channelList.getSelectedView().findViewById(R.id.eachFavItem).getVisibility() == View.VISIBLE
                            || channelList.getSelectedView().findViewById(R.id.eachMenuFav).getVisibility() == View.VISIBLE){
                        showToolsMenu(true);
                    }else {
                        showToolsMenu(false);
                    }
                } catch (NullPointerException e){
                    Logger.logError(e);
                    showToolsMenu(false);
                }
                return true;
            }
        });

        // The selected row's truncated EPG text starts scrolling 600 ms after selection, and the
        // previous row's text is truncated again.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ellipsizedEpgView != null) {
                    ellipsizedEpgView.setEllipsize(TextUtils.TruncateAt.END);
                }

                if (view != null) {
                    currentEpgView = view.findViewById(R.id.eachMenuEPG);// find EPG elem
                    mainHandler.removeCallbacks(epgScrollRunnable);

                    if (currentEpgView != null && currentEpgView.getLayout() != null && currentEpgView.getLayout().getEllipsisCount(1) > 0) {
                        mainHandler.postDelayed(epgScrollRunnable, 600);
                    }
                    ellipsizedEpgView = currentEpgView;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && currentEpgView != null) {
                    currentEpgView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });


        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Long toast through the application context. Unlike showMessage, it does not cancel earlier
     * toasts.
     */
    private void showStatus(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

        /**
         * Matches the display refresh rate to the stream. The "frameRate" file holds the option: 1
         * measures the frame rate and picks a mode with the same rounded rate, while 2 and up pick
         * modeIds[option - 2] on the first check. Each call counts refreshCheckCount up and
         * reposts itself while waiting, and a switch happens when the target differs from the last
         * applied mode. Example: 50 counted frames, with a 50 Hz mode at modeIds index 1, switch
         * to that mode.
         */
        private void matchDisplayRefreshRate() {

        // Only on API 23+ or when App.isFireTv is set
        if (Util.SDK_INT >= Build.VERSION_CODES.M || App.isFireTv) {
            if (player != null) { // playback is running
                // lastRenderedFrames holds the renderer's frame counter from the previous check. The
                // difference between checks is taken as frames per second. For example, 1200 then
                // 1225 gives 25.
                int fps = 0;
                try {

                    // Frames rendered since the last check
                    if (lastRenderedFrames < 24)
                        lastRenderedFrames = 0;
                    fps = player.getVideoDecoderCounters().renderedOutputBufferCount - lastRenderedFrames;
                    lastRenderedFrames = player.getVideoDecoderCounters().renderedOutputBufferCount;
                } catch (NullPointerException ex) {
                    Logger.logError(ex);
                    lastRenderedFrames = 0;
                }

                // Below 24 frames per interval counts as no measurement.
                if (fps < 24)
                    fps = 0;

                Integer ac = 0;
                try {
                    // A non-numeric file counts as option 0. On the first check any option below 2
                    // gives a negative target, and switchDisplayMode answers that by returning to
                    // the starting mode.
                    ac = Integer.valueOf(FileStorage.readFile("frameRate"));
                } catch (NumberFormatException ex) {
                    Logger.logError(ex);
                }
                boolean automaticFps = false;
                if (ac == 1)
                    automaticFps = true;

                // refreshCheckCount is used here as a check counter. Automatic matching is only tried
                // on checks 3 to 10, which lets the frame rate settle first.
                if (automaticFps && refreshCheckCount > 2 && refreshCheckCount <= 10 && displayModes != null) {// only from the 3rd to the 10th check
                    boolean refreshRateChanged = false;
                    for (int i = 0; i < displayModes.length; i++) { // test all display modes
                        if (fps == Math.round(displayModes[i].getRefreshRate())) { // find display mode with same fps
                            if (modeIds.contains(displayModes[i].getModeId())) { // check that the mode is one of the known modes
                                targetModeIndex = modeIds.indexOf(displayModes[i].getModeId());
                                refreshRateChanged = true;
                            }
                        }
                    }

                    if (!refreshRateChanged) { // mode not found, try again in 1 second
                        delayHandler.removeCallbacks(modeSwitchRunnable);
                        delayHandler.postDelayed(modeSwitchRunnable, 1000);
                    }

                } else if (!automaticFps && refreshCheckCount == 1) {
                    // Example: option 3 targets modeIds index 1. An option past the list keeps the
                    // old target.
                    if (ac - 2 < modeIds.size())
                        targetModeIndex = ac - 2;

                } else if (refreshCheckCount > 10) {
                    lastModeIndex = -1;
                } else {
                    delayHandler.removeCallbacks(modeSwitchRunnable);
                    delayHandler.postDelayed(modeSwitchRunnable, 1000);
                }
                refreshCheckCount++;
                // refreshCheckCount restarts at 0 after a switch.
                if (lastModeIndex != -1 && lastModeIndex != targetModeIndex) {
                    switchDisplayMode(targetModeIndex + 2, false);
                    refreshCheckCount = 0;
                }
                lastModeIndex = targetModeIndex;
            }
        }
    }

    /**
     * Opens the tools menu for the highlighted channel at the last used row, stored in
     * "menuToolsItem". Rows 0 to 6 open the EPG box, toggle the favourite, open the schedule,
     * cycle the sort, show all channels, open the group list and start an external player. Left
     * and right releases jump to the ends.
     */
    private void showToolsMenu(boolean selectedIsFavourite) {
        menuPanel.setVisibility(View.VISIBLE);
        menuToolsAdapter = new MenuToolsAdapter(isFavouritesGroup, selectedIsFavourite);
        menuList.setAdapter(menuToolsAdapter);
        Integer menuToolsItem = 0;
        if (FileStorage.fileExists("menuToolsItem"))
            menuToolsItem = Integer.parseInt(FileStorage.readFile("menuToolsItem"));
        menuList.setSelection(menuToolsItem);
        menuList.requestFocus();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileStorage.writeFile("menuToolsItem", String.valueOf(position));
                hideToolsMenu();
                switch (position) {
                    case 0:
                        loadMenuEpg();
                        break;
                    case 1: // favourite
                        if (!isFavouritesGroup) {
                            if (addChannelToFavorites())
                                showFavorite(channelList, true);
                            else
                                showFavorite(channelList, false);
                            scrollList(channelList, 1);
                        } else {
                            updateFavorites(true);
                        }
                        break;
                    case 2:
                        if (parseSelectedChannel())
                            loadChannelInfo();
                        break;
                    case 3: // sort
                        sortType++;
                        sortChannels();
                        channelAdapter.refilter(channels, groups, currentGroup, favorites);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4: // groups
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        showGroupList();
                        break;
                    case 6: // external
                        if (loadChannelFields()) {
                            externalPlayer = true;
                            statusText.setText("External player");
                            launchExternalPlayer(channelPos);
                        }
                        break;
                }
            }
        });

        menuList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            hideToolsMenu();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            moveSelectionClamped(menuList, menuList.getCount());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            moveSelectionClamped(menuList, menuList.getCount() * -1);
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sort type 0 - by channel position
     * Sort type 1 - A to Z
     * Sort type 2 - Z to A
     */
    private void sortChannels() {
        if (channels != null && channels.length() > 1) {
            if (sortType != 0 && channels.length() > 2) {
                // Original positions are saved only before the first sort. origPosSaved is set once a
                // sort has run, so later sorts can always restore the initial order.
                if (!origPosSaved) {
                    // origPos is written into the channel objects themselves, so
                    // sortChannelsByOrigPos can restore it after any number of sorts.
                    for (int i = 1; i < channels.length(); i++) {
                        try {
                            JSONObject channel = channels.optJSONObject(i);
                            channel.put("origPos", channel.optInt("pos"));
                            channels.put(i, channel);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }
                    }
                }
                if (sortType > 2)
                    sortType = 0;
                updateSortLabel();
                // Saved in "chSortType" so loadSettings restores it. forceRestart makes the next
                // channel view restart playback, since positions may have moved.
                FileStorage.writeFile("chSortType", Integer.toString(sortType));
                forceRestart = true;
                if (sortType == 0) {
                    sortChannelsByOrigPos();
                } else {
                    ArrayList<Integer> groupsLimit = new ArrayList<Integer>();
                    ArrayList<JSONObject> playList = new ArrayList<JSONObject>();
                    // groupsLimit holds the last position of each group: the next group's "pos",
                    // and channels.length() - 1 for the last group. Example: group "pos" values 0
                    // and 40 with 90 channels give [40, 90].
                    for (int i = 1; i <= channels.optJSONArray(0).length(); i++) {
                        if (i == channels.optJSONArray(0).length()) {
                            groupsLimit.add(channels.length() - 1);
                        } else {
                            groupsLimit.add(channels.optJSONArray(0).optJSONObject(i).optInt("pos"));
                        }
                    }

                    int renumberPos, g = 0, j = 0;
                    {
                        for (int i = 1; i < channels.length(); i++) {
                            try {
                                playList.add(channels.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // With a group selected, each group is sorted and renumbered on its
                            // own, starting after its "pos": 1 to 40, then 41 to 90. With all
                            // channels shown, or only one group, g stays 0 and the whole list is
                            // sorted from 1.
                            if (groupCount > 1 && j < groupsLimit.size() && channels.optJSONObject(i).optInt("pos") == groupsLimit.get(j)) {
                                if (currentGroup != 0) {
                                    renumberPos = channels.optJSONArray(0).optJSONObject(j).optInt("pos") + 1;
                                    renumberChannels(playList, renumberPos);
                                    playList.clear();
                                    g++;
                                }
                                j++;
                            }
                        }
                    if (g == 0)
                        renumberChannels(playList, 1);
                    }
                    playList.clear();
                    origPosSaved = true;
                }
            } else {
                // Sort type 0, or a list with a single channel, only sets the label: "A-Z" once a
                // sort type was saved, "Sort" before that.
                if (FileStorage.fileExists("chSortType"))
                   sortLabel.setText("A-Z");
                else
                    sortLabel.setText("Sort");
            }
        }
    }

    /**
     * Empties the player's info bar and hides the info panel and its progress bar.
     */
    private void clearInfoPanel() {
        channelEpgNow.setText("");
        channelEpgNext.setText("");
        channelInfoTitleText.setText("");
        channelInfoDescText.setText("");
        channelInfoDescText.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        timeView.setText("");
        channelEndTime.setText("");
        channelLeftNow.setText("");
        channelLeftNext.setText("");
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    private void hideToolsMenu() {
        menuPanel.setVisibility(View.GONE);
        chanMenuOuter.requestFocus();
    }

    /**
     * Sorts the list by name for the current sort type and renumbers it from renumberPos
     */
    private void renumberChannels(ArrayList<JSONObject> playList, Integer renumberPos) {
        // Names compare with String.compareTo, so uppercase sorts before lowercase. A row without
        // "chName" compares as equal.
        if (sortType == 1) {
            Collections.sort(playList, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        return a.getString("chName").compareTo(b.getString("chName"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    return 0;
                }
            });
        }
        if (sortType == 2) {
            Collections.sort(playList, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        return b.getString("chName").compareTo(a.getString("chName"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    return 0;
                }
            });
        }
        // Each channel's "pos" and array index become renumberPos + i, which keeps pos equal to
        // index. Favourites in the chunk get "favPos" 1, 2, ... in the new order.
        for (int i = 0; i < playList.size(); i++) {
            try {
                JSONObject obj = playList.get(i);
                obj.put("pos", renumberPos + i);
                if (!obj.optString("favPos").isEmpty())
                    obj.put("favPos", i + 1);
                channels.put(renumberPos + i, obj);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void moveSelectionClamped(ListView listView, int offset) {
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount())
            listView.setSelection(listView.getAdapter().getCount() - 1);
        else if (listView.getSelectedItemPosition() + offset <= 0)
            listView.setSelection(0);
    }

    /**
     * Returns to NoListActivity and finishes this activity, cancelling the startup loader if it
     * still runs.
     */
    private void showStartScreen() {
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        finish();
        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * Shows or hides the clock and saves "fsClock" as "on" or "off", which loadSettings reads.
     */
    private void toggleClock() {
        if (clockView.getVisibility() == View.VISIBLE) {
            clockView.setVisibility(View.GONE);
            FileStorage.writeFile("fsClock", "off");
        } else {
            clockView.setVisibility(View.VISIBLE);
            FileStorage.writeFile("fsClock", "on");
            clockView.announceForAccessibility(clockView.getText());
        }
    }

    /**
     * Adds a typed digit to the channel number and restarts the 1.5-second jump delay. A sixth
     * digit starts over: "12345" followed by 6 leaves "6".
     */
    private void appendChannelDigit(int number) {
        numberKeyField.append(Integer.toString(number));
        CharSequence digits = numberKeyField.getText();
        if (digits.length() > 5) {
            numberKeyField.setText(Integer.toString(number));
            typedChannelNumber = number;
        } else {
            typedChannelNumber = Integer.parseInt(digits.toString());
        }
        mainHandler.removeCallbacks(jumpToChannelTask);
        mainHandler.postDelayed(jumpToChannelTask, 1500);
    }

    /**
     * The first press shows the confirmation for 3 seconds and arms exitPending. A second press
     * inside that window closes every activity of the task through finishAffinity.
     */
    private void showExitConfirm() {
        mainHandler.removeCallbacks(exitHideTask);
        exitConfirmView.setVisibility(View.VISIBLE);
        exitConfirmView.announceForAccessibility("Confirm Exit");
        mainHandler.postDelayed(exitHideTask, 3000);
        if (exitPending) {
            mainHandler.removeCallbacks(exitHideTask);
            finishAffinity();
        }
        exitPending = true;
    }

    /**
     * Shows the number field and handles its keys. Digits append on key down, and the confirm keys
     * jump at once instead of waiting for the delay.
     */
    private void startChannelInput() {
        hideExitConfirm();
        numberKeyField.setVisibility(View.VISIBLE);
        numberKeyField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        appendChannelDigit(keyCode - KeyEvent.KEYCODE_0);
                        return true;
                    }
                    return false;
                }
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    mainHandler.removeCallbacks(jumpToChannelTask);
                    jumpToChannel(typedChannelNumber);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Moves by direction and wraps inside the range firstChannelPos + 1 to lastChannelPos, which
     * updateGroupRange sets. The old channel is kept in previousChannel.
     */
    private void shiftChannel(int direction) {
        arcState = 0;
        delayHandler.removeCallbacks(archiveRunnable);
        mainHandler.removeCallbacks(hideRunnable);
        infoPanel.setVisibility(View.GONE);
        channelIndex = direction + (previousChannel = channelIndex);
        updateGroupRange();
        // Example with the range 41 to 75: +1 from 75 wraps to 41, and -1 from 41 gives 40, which
        // wraps to 75.
        if (channelIndex > lastChannelPos) {
            channelIndex = firstChannelPos + 1;
        }
        if (channelIndex <= firstChannelPos) {
            channelIndex = lastChannelPos;
        }
        showChannelView();
    }

    private void hideExitConfirm() {
        mainHandler.removeCallbacks(exitHideTask);
        exitConfirmView.setVisibility(View.GONE);
        exitPending = false;
    }

    /**
     * Switches to a typed channel number after the PIN check. In the favourites group the number
     * counts within the group, and 0 means the group's first channel (or channel 1 elsewhere). A
     * number past channelCount gives the last channel. The exception is a list ending with
     * favourites while another group is shown; then it gives the last group's "pos", the last
     * channel before that group.
     */
    private void jumpToChannel(int number) {
        numberKeyField.setVisibility(View.GONE);
        numberKeyField.setText("");
        if (currentGroup > 0)
            isFavouritesGroup = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        else
            isFavouritesGroup = false;

        if (number > channelCount) {
            if (!channels.optJSONObject(channelCount).optString("favPos").isEmpty() && !isFavouritesGroup)
                number = channels.optJSONArray(0).optJSONObject(channels.optJSONArray(0).length() - 1).optInt("pos");
            else
                number = channelCount;
        } else if (number == 0) {
            if (isFavouritesGroup) {
                firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                number = firstChannelPos + 1;
            } else {
                number = 1;
            }
        } else if (isFavouritesGroup) {
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            // Example: favourites group "pos" 90 and a typed 3 give channel 93.
            number = number + firstChannelPos;
            if (number > channelCount)
                number = channelCount;
        }
        JSONObject chO = channels.optJSONObject(number);
        String chPar;
        if (chO != null)
            chPar = chO.optString("par");
        else
            chPar = "";
        // A channel with a "par" value needs the PIN unless "parentCode" exists. The dialog is
        // offered only while wrongPinCount is below 3.
        if (!chPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
            if (wrongPinCount < 3)
                showPinDialog(chPar, number);
        } else {
            previousChannel = channelIndex;
            channelIndex = number;
            if (channelIndex < 1)
                channelIndex = 1;
            showChannelView();
        }
    }

    /**
     * Shows group index with wrap-around: past groupCount goes to 1, below 1 goes to groupCount,
     * and 0 stays all channels. It re-sorts the list when coming from all channels, refilters the
     * adapter and saves "currentGroup".
     */
    private void selectGroup(ListView listView, ChannelAdapter adapter, int index) {
        if (groups == null)
            return;
        currentGroup = index;
        if (currentGroup != 0) {
            // The file still holds the previous group here. Coming from all channels, the original
            // order is restored and sortChannels then sorts group by group.
            if (FileStorage.readFile("currentGroup").equals("0")) {
                if (origPosSaved)
                    sortChannelsByOrigPos();
                sortChannels();
            }

            if (currentGroup > groupCount)
                currentGroup = 1;
            if (currentGroup < 1)
                currentGroup = groupCount;
            String gName = groups.optJSONObject(currentGroup - 1).optString("name");
            isFavouritesGroup = groups.optJSONObject(currentGroup - 1).optBoolean("new");
            groupTitleView.setText(gName);
            if (isFavouritesGroup) {
                groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                favouriteButtonText.setText("Remove");
            } else {
                groupIcon.setBackgroundResource(R.drawable.groups);
                favouriteButtonText.setText("Favourite");
            }
        } else {
            sortChannels();
            groupIcon.setBackgroundResource(R.drawable.groups);
            groupTitleView.setText("All channels");
        }
        listView.setSelection(0);
        adapter.refilter(channels, groups, currentGroup, favorites);
        adapter.notifyDataSetChanged();
        if (listView.getCount() <= rowsPerPage){
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        }else{
            listView.setPadding(0, 0, 12, 0);
            listView.setScrollBarSize(8);
        }
        FileStorage.writeFile("currentGroup", Integer.toString(currentGroup));
    }

    /**
     * Sends the user to the home screen.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Applies the channel's aspect mode. "manual" steps to the next mode and saves it as "ar-"
     * plus the channel number, deleting the file for mode 1. Any other trigger loads the saved
     * mode, or 1. Zoom is saved as 3 but kept as 0 in memory, so the next step gives 1.
     */
    private void applyAspectRatio(String trigger) {
        if (trigger.equals("manual")) {
            hideExitConfirm(); // close other view
            mainHandler.removeCallbacks(aspectHideTask);
            aspectLabel.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(aspectHideTask,1200);
            aspectMode++;
            if (aspectMode == 1){
                FileStorage.deleteFile("ar-" + channelNumber);
            }else{ // write to file
                FileStorage.writeFile("ar-" + channelNumber, Integer.toString(aspectMode));
            }
        } else {
            if (FileStorage.fileExists("ar-" + channelNumber)) {
                aspectMode = Integer.parseInt(FileStorage.readFile("ar-" + channelNumber));
            } else {
                aspectMode = 1;
            }
        }
        switch (aspectMode) {
            case 1:
                playerView.setResizeMode(0); // letterbox
                aspectLabel.setText("Letterbox");
                break;
            case 2:
                playerView.setResizeMode(3); // stretch
                aspectLabel.setText("Fullscreen");
                break;
            case 3:
                playerView.setResizeMode(1);
                aspectLabel.setText("Zoom");
                aspectMode = 0;
                break;
        }
    }

    private void focusPlayerIfVisible() {
        if (infoLayout.getVisibility() == View.VISIBLE)
            controlLayout.requestFocus();
    }

    /**
     * Collects the "avi" channels, other than video-site links, as the playlist for an external
     * player. It takes those in the same "gr" group as the channel at channelIndex, or the
     * ungrouped ones when that channel has no group.
     */
    private SourceGroup buildSourceGroup(int channelIndex) {
        ArrayList<String> uriList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        for (int u = 1; u < channels.length(); u++) {
            JSONObject channel = channels.optJSONObject(u);
            String group = channel.optString("gr");
            String chNr = channel.optString("chNr");
            String chUrl = channels.optJSONObject(u).optString("chUrl");
            String selectedGroup = channels.optJSONObject(channelIndex).optString("gr");
            if (chNr.equals("avi") && !chUrl.contains("youtube.com") && !chUrl.contains("youtu.be") && !chUrl.contains("vk.com") && !chUrl.contains("vkontakte.com")) {
                if (!selectedGroup.isEmpty()) {
                    if (!group.isEmpty() && group.equals(selectedGroup)) {
                        uriList.add(channel.optString("chUrl"));
                        nameList.add(channel.optString("chName"));
                    }
                } else if (selectedGroup.isEmpty() && group.isEmpty()) {
                    uriList.add(channel.optString("chUrl"));
                    nameList.add(channel.optString("chName"));
                }
            }
        }
        Uri[] uris = new Uri[uriList.size()];
        String[] names = new String[uriList.size()];
        for (int a = 0; a < uriList.size(); a++) {
            uris[a] = Uri.parse(uriList.get(a));
            names[a] = nameList.get(a);
        }
        SourceGroup group = new SourceGroup();
        group.uris = uris;
        group.names = names;
        return group;
    }

    private void loadAudioPref() {
        resolveCacheKey();
        // The saved audio choice is per channel (cacheKey). Without the file, audioTrackKey is cleared.
        if (FileStorage.fileExists("audio-" + cacheKey)) {
            audioTrackKey = FileStorage.readFile("audio-" + cacheKey);
        } else {
            audioTrackKey = null;
        }
    }

    /**
     * Sends a "Launch"/"Policy" analytics event and opens PrivacyPolicyActivity.
     */
    private void openPrivacyPolicy() {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Launch");
        event.setAction("Policy");
        tracker.send(event.build());

        Intent i = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(i);
    }

    private void launchExternalPlayer(String index) {
        String videoId = "";
        String url = channels.optJSONObject(Integer.parseInt(index)).optString("chUrl");
        String title = channels.optJSONObject(Integer.parseInt(index)).optString("chName");
        String chNr = channels.optJSONObject(Integer.parseInt(index)).optString("chNr");
        Uri uri = Uri.parse(url);
        String host;
        try {
            host = uri.getHost();
        } catch (NullPointerException e) {
            Logger.logError(e);
            host = "";
        }

        if (url.contains("http://youtu.be/")) {
            videoId = url.replace("http://youtu.be/", "");
        } else if (url.contains("https://youtu.be/")) {
            videoId = url.replace("https://youtu.be/", "");
        } else if (url.contains("youtube.com")) {
            videoId = uri.getQueryParameter("v");
        } else if (url.contains("youtube.tvportal-one.example/li") || url.contains("youtube.tvportal-two.example/li")) {
            videoId = uri.getQueryParameter("urlid");
        } else if (url.contains("vk.com") || url.contains("vkontakte.com")) {
            // First entry is the title, second the resolved stream url
            String[] resolved = VideoUrlResolver.resolveVkVideo(url);
            title = resolved[0];
            uri = Uri.parse(resolved[1]);
            try {
                host = uri.getHost();
            } catch (NullPointerException e) {
                Logger.logError(e);
            }
            if (host.contains("youtube.com")) {
                try {
                    videoId = uri.getQueryParameter("v");
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        if (videoId != null && !videoId.isEmpty() && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("tvportal-one.example") || host.contains("tvportal-two.example"))) {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory("Launch");
            event.setAction("Youtube");
            tracker.send(event.build());

            intent.putExtra("VIDEO_ID", videoId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        } else {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setCategory("Launch");
            event.setAction("Player");
            tracker.send(event.build());

            if (chNr.equals("avi") && !url.contains("youtube.com") && !url.contains("youtu.be") && !url.contains("vk.com") && !url.contains("vkontakte.com")) {
                SourceGroup sourceGroup = buildSourceGroup(Integer.parseInt(index));
                Uri[] uris = sourceGroup.uris;
                String[] names = sourceGroup.names;
                // Up to 500 entries, the group's "avi" channels go along as a playlist.
                if (uris.length <= 500) {
                    intent.putExtra("video_list", uris);
                    intent.putExtra("video_list.name", names);
                }
            }
            intent.putExtra("title", title);
            intent.setDataAndType(uri, "video/*");
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(e);
        } catch (RuntimeException e) {
            Logger.logError(e);
            // Retry without the playlist extras
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    private String getTrackIdAt(Integer position) {
        return ((Channel) audioList.getAdapter().getItem(position)).getId();
    }

    /**
     * Builds the multi-channel guide request from the channels and favourites that have no local
     * schedule, skipping "ext", "avi", "live" and repeated ids. The ids are URL-encoded and joined
     * as list[]=id&. epgRequest stays empty when none qualify, and loadEpg then skips the server.
     */
    private void onChannelsLoaded() {
        ArrayList<String> usedIds = new ArrayList<>();
        StringBuilder urlParams = new StringBuilder();
        for (int i = 1; i < channels.length(); i++) {
            String channelNr = channels.optJSONObject(i).optString("chNr");
            if (!usedIds.contains(channelNr) && !LocalEpg.schedules.has(channelNr) && !channelNr.equals("ext") && !channelNr.equals("avi") && !channelNr.equals("live")) {
                try {
                    String encodedId = URLEncoder.encode(channelNr, "UTF-8");
                    usedIds.add(encodedId);
                    urlParams.append("list[]=").append(encodedId).append("&");

                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }

        if (FileStorage.fileExists("favList")) {
            // Favourites are reloaded from "favList" here.
            favorites = HttpJsonUtil.parseJsonArray(FileStorage.readFile("favList"));

            for (int i = 0; i < favorites.length(); i++) {
                String channelNr = favorites.optJSONObject(i).optString("chNr");
                if (!usedIds.contains(channelNr) && !LocalEpg.schedules.has(channelNr) && !channelNr.equals("ext") && !channelNr.equals("avi") && !channelNr.equals("live")) {
                    try {
                        String encodedId = URLEncoder.encode(favorites.optJSONObject(i).optString("chNr"), "UTF-8");
                        usedIds.add(encodedId);
                        urlParams.append("list[]=").append(encodedId).append("&");
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(e);
                    }
                }
            }

        }

        if (usedIds.size() > 0) {
            try {
                epgRequest.put("urlParameters", urlParams.toString());
                epgRequest.put("epgId", epgId);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Opens the full schedule of channelNumber. It uses the local guide when that has the channel,
     * where an empty schedule opens nothing; otherwise it starts a new EpgScheduleTask after
     * cancelling the previous one.
     */
    private void loadChannelInfo() {
        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            channelInfo = LocalEpg.getSchedule(channelNumber);
            if (channelInfo.length() != 0) {
                loadEpgView();
            }
        } else {
            if (epgScheduleTask != null) {
                epgScheduleTask.cancel(true);
            }
            epgScheduleTask = new EpgScheduleTask().execute();
        }
    }

    /**
     * Lists the audio tracks of renderer 1 from trackInfo, once per stream. A track is named by
     * its language, plus its codec when it has more than 2 channels. A multichannel track without
     * a language is named by its codec, and any other as "Audio n" with n = i + j + 1. Example: a
     * 6-channel "eng" track of type "audio/ac3" shows as "ENG AC3".
     */
    private void buildAudioTracks() {
        if (trackInfo != null) {
            if (audioTracks.size() <= 0) {
                if (trackInfo.getRendererCount() > 1) {
                    audioTrackGroups = trackInfo.getTrackGroups(1);
                    for (int i = 0; i < audioTrackGroups.length; i++) {
                        TrackGroup trackGroup = audioTrackGroups.get(i);

                        for (int j = 0; j < trackGroup.length; j++) {
                            String language = trackGroup.getFormat(j).language;
                            String codec = trackGroup.getFormat(j).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                            String name;
                            int audioChannels = trackGroup.getFormat(j).channelCount;
                            if (language != null && !language.equals("und") && !language.equals("Non") && !language.equals("")) {
                                if (audioChannels > 2) {
                                    language = language + " " + codec;
                                }
                                name = language.toUpperCase();
                            } else if (audioChannels > 2) {
                                name = codec.toUpperCase();
                            } else {
                                name = "Audio " + (i + j + 1);
                            }

                            // The id "1-i-j" records renderer 1, group i and track j.
                            // getTrackIdAt hands it back for the selected row.
                            audioTracks.add(new Channel(name, "1-" + i + "-" + j));
                        }
                    }
                }
            }

        }

    }

    /**
     * Turns channelUrl into streamUri. Video-site links (except on "avi" channels) and the two
     * portal link forms go through VideoUrlResolver, with the "res=" value as resolution, such as
     * "720" from "res=720&x=1". Other URLs play as they are.
     */
    private void resolveStreamUri() {
        String resolution;
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNumber.equals("avi")) {
            if (channelUrl.contains("res=")) {
                String tmp = channelUrl.split("res=")[1];
                resolution = tmp.split("&")[0];
            } else {
                resolution = "";
            }
            String videoUrl = VideoUrlResolver.resolveYoutubeUrl(channelUrl, resolution);
            streamUri = Uri.parse(videoUrl);
        } else if (channelUrl.contains("youtube.tvportal-one.example/li") || channelUrl.contains("youtube.tvportal-two.example/li")) {
            String tmp = channelUrl.split("urlid=")[1];
            String id = tmp.split("&")[0];

            if (channelUrl.contains("res=")) {
                String tmp2 = channelUrl.split("res=")[1];
                resolution = tmp2.split("&")[0];
            } else {
                resolution = "";
            }

            String videoUrl = VideoUrlResolver.resolveYoutubeUrl("https://youtube.com?v=" + id, resolution);
            streamUri = Uri.parse(videoUrl);

            channelTitleView.setText(channelTitle + " - " + "https://youtube.com?v=" + id);
        } else {
            if (channelUrl.contains("youtube.tvportal-two.example")) {
                if (channelUrl.contains("res=")) {
                    String tmp = channelUrl.split("res=")[1];
                    resolution = tmp.split("&")[0];
                } else {
                    resolution = "";
                }
                String id = Uri.parse(channelUrl).getQueryParameter("v");
                String videoUrl = VideoUrlResolver.resolveYoutubeUrl("https://youtube.com?v=" + id, resolution);
                streamUri = Uri.parse(videoUrl);
            } else {
                streamUri = Uri.parse(channelUrl);
            }
        }
    }

    /**
     * Starts playback of streamUri, applying a pending player release first, and shows the
     * connecting text.
     */
    private void showConnecting() {
        applyPendingChanges();
        initPlayer();

        // The loading spinner is shown only while the overlay is hidden.
        if (overlayLayout.getVisibility() == View.GONE) {
            if (loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
        }

        statusText.setText(getResources().getText(R.string.connecting));
    }

    /**
     * Loads now and next for the playing channel into the info bar: locally when the multi guide
     * has the channel, otherwise through a new EpgSingleTask. "ext" channels just clear the bar.
     */
    private void loadInfobar() {
        scrollView.scrollTo(0, 0);

        if (channelNumber.equals("ext")) {
            clearInfoPanel();
        } else {
            if (LocalEpg.multi != null && LocalEpg.multi.has(channelNumber)) {
                currentChannelInfo = LocalEpg.getSingle(channelNumber);
                showEpgInfo();

            } else {
                if (infobarTask != null) {
                    infobarTask.cancel(true);
                }
                infobarTask = new EpgSingleTask("infobar").execute();
            }

        }
    }

    /**
     * channelCount excludes index 0, the group array. A list without channels leaves the counts
     * unchanged.
     */
    private void parseChannels() {
        if (channels != null) {
            if (channels.length() > 1) {
                channelCount = channels.length() - 1;
                groups = channels.optJSONArray(0);
                groupCount = groups.length();
            }

        }

    }

    private void scrollUp(ListView scrollList) {

        // Channels whose schedule is already held locally do not page through archive days, so
        // dayOffset stays unchanged.
        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            return;
        }
        dayOffset--;

        // dayOffset stays between -arcValue and 0. Zero is the current schedule and each
        // negative step goes one day further back into the archive. Past the lower bound it is
        // clamped and nothing is reloaded.
        if (dayOffset < arcValue * -1) {
            dayOffset = arcValue * -1;
        } else {
            updateArchiveDay();
            if (listLoadTask != null) {
                listLoadTask.cancel(true);
            }
            listLoadTask = new ListLoadTask().execute();
        }

    }

    private void loadChannelData() {
        JSONObject channel = channels.optJSONObject(channelIndex);
        groups = channels.optJSONArray(0);

        String group = "All";
        if (channel != null) {
            String groupName = channel.optString("gr");
            if (!groupName.isEmpty()) {
                group = groupName;
            }
            channelPos = channel.optString("pos");
            categoryName = channel.optString("favPos");

            channelName = channel.optString("chName");
            if (channelName.isEmpty()) {
                channelName = "No name";
            }
            channelUrl = channel.optString("chUrl");
            if (channelUrl.isEmpty()) {
                channelUrl = "Empty_URL";
            }
            channelNumber = channel.optString("chNr");
            if (channelNumber.isEmpty()) {
                channelNumber = "ext";
            }
            channelPar = channel.optString("par");
            userAgentSetting = channel.optString("agent");
            logoUrl = channel.optString("logo");
            logoUrlAlt = channel.optString("logoSmall");
            archiveId = channel.optString("chArc");

        } else {
            channelPos = "0";
            categoryName = "";
            channelName = "No name";
            channelUrl = "Empty_URL";
            channelNumber = "ext";
            channelPar = "";
            userAgentSetting = "";
            logoUrl = "";
            logoUrlAlt = "";
            archiveId = "";
        }
        try {
            arcValue = Integer.parseInt(archiveId);
        } catch (NumberFormatException e) {
            arcValue = 15;
        }

        if (!categoryName.isEmpty()) {
            channelNumberText.setText(categoryName);
            favouriteButton.setVisibility(View.VISIBLE);
        } else {
            channelNumberText.setText(channelPos);
            favouriteButton.setVisibility(View.GONE);
        }
        channelNameText.setText(channelName);

        RequestCreator request;
        // The channel id is matched with its quotes, so "5" matches "\"5\"" but not "\"15\"". Ids
        // listed in iconHiList get the large icon set and ids in iconList get the normal one.
        if (iconHiList.contains("\"" + channelNumber + "\"") && !channelNumber.equals("ext")) {
            request = Picasso.get().load("https://img.tvportal-two.example/icons_hi/" + channelNumber + ".png");
            request.fit();
            request.into(channelIcon);
        } else if (iconList.contains("\"" + channelNumber + "\"") && !channelNumber.equals("ext")) {
            request = Picasso.get().load("https://img.tvportal-two.example/icons/" + channelNumber + ".png");
            request.fit();
            request.into(channelIcon);
        } else {
            if (logoUrl != null && logoUrl.trim().length() != 0) {
                request = Picasso.get().load(logoUrl);
                request.fit();
                request.into(channelIcon);
            } else {
                request = Picasso.get().load(R.drawable.ext);
                request.fit();
                request.into(channelIcon);
            }
        }

        channelTitle = group;
        channelTitleView.setText(group + " - " + channelUrl);
        resolveStreamUri();
    }

    private void showChannelView() {
        resetRetryState();
        // Pending auto-switch and infobar refresh callbacks are removed first, so an earlier
        // channel's timers cannot fire after the switch.
        mainHandler.removeCallbacks(autoSwitchTask);
        delayHandler.removeCallbacks(infobarRefreshRunnable);
        hideExitConfirm();
        toast.cancel();

        JSONObject json = channels.optJSONObject(channelIndex);
        String par;
        if (json != null) {
            par = json.optString("par");
        } else {
            par = "";
        }
        // The lock applies only while no parent code is stored. After wrongPinCount reaches 3 the
        // channel is refused and selection falls back to index 1, the first channel.
        if (!par.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                showPinDialog(par, channelIndex);
            } else {
                showMessage("Channel locked!");
                channelIndex = 1;
                currentGroup = 0;
            }
        } else {
            updateCurrentGroup();

            addRecentChannel();

            showInfoOverlay();
            // Selecting the current channel again without forceRestart only posts the delayed hide
            // after 4 seconds. forceRestart is cleared afterwards, so it affects a single switch.
            if (channelIndex == previousChannel && !forceRestart) {
                mainHandler.postDelayed(hideRunnable, 4000L);
            } else {
                playChannel();
            }
            forceRestart = false;
        }

    }

    /**
     * Steps the EPG list one day forward. Reaching 0 reloads today's schedule and hides the date,
     * a step past 0 is undone, and days still in the past reload through ListLoadTask.
     */
    private void scrollDown(ListView scrollList) {

        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            return;
        }
        dayOffset++;

        if (dayOffset == 0) {
            arcDateText.setVisibility(View.GONE);
            loadChannelInfo();
        } else if (dayOffset > 0) {
            dayOffset = 0;
        } else {
            updateArchiveDay();
            if (listLoadTask != null) {
                listLoadTask.cancel(true);
            }
            listLoadTask = new ListLoadTask().execute();
        }

    }

    /**
     * Returns the row to select. With archiveTime set it is the programme starting at that time;
     * otherwise it is the first programme ending after currentTime, the one on air. It defaults to
     * row 0, and rows with a non-numeric time are skipped.
     */
    private int findCurrentPosition(EpgAdapter epgAdapter, long currentTime) {
        int selectedIndex = 0;

        for (int i = 0; i < epgAdapter.getCount(); i++) {
            JSONObject epgItem = epgAdapter.getItem(i);

            try {
                if ((archiveTime != 0 && archiveTime == Long.parseLong(epgItem.optString("start"))) || (archiveTime == 0 && currentTime < Long.parseLong(epgItem.optString("stop")))) {
                    selectedIndex = i;
                    break;
                }
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }

        return selectedIndex;
    }

    /**
     * Clears the subtitles and releases the player. Nulling player and trackSelector makes
     * initPlayer build both anew with the current buffer settings.
     */
    private void releasePlayer() {
        if (player != null) {
            playerView.getSubtitleView().setCues(null);
            clearErrorState();

            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /** Leaves catch-up as selectChannel and shiftChannel do, and closes the EPG view. */
    private void resetPlayback() {
        arcState = 0;
        delayHandler.removeCallbacks(archiveRunnable);
        closeEpgView();
    }

    /**
     * Hides the EPG list and its tools. When the list was opened for a highlighted row, the
     * channel list comes back; otherwise the whole menu closes. An open EPG box is refreshed for
     * the highlighted row.
     */
    private void closeEpgView() {
        dayUpButton.setVisibility(View.GONE);
        arcDateText.setVisibility(View.GONE);
        arcToolPanel.setVisibility(View.GONE);
        if (!arcLoaded) {
            chanMenuOuter.setVisibility(View.GONE);
        } else {
            epgList.setVisibility(View.GONE);
            topGroupName.setVisibility(View.VISIBLE);
            menuContainerBottom.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }
        if (infoBarVisible) {
            loadMenuEpg();
        }
        arcLoaded = false;
    }

    /**
     * Formats a time in milliseconds as a short weekday and month/day, in the device locale and
     * time zone.
     */
    private String formatDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        String date = DateFormat.format("EEE MM/dd", calendar).toString();
        return date;
    }

    /**
     * Removes the highlighted channel from favourites, matched by its "pos" or by its URL, deletes
     * its entry in channels and renumbers the remaining favourites at the end of channels. When
     * none remain, the last group entry is dropped. History entries of the removed position, or
     * past channelCount, are purged.
     */
    private void updateFavorites(boolean byPosition) {
        JSONObject selected;
        try {
            selected = new JSONObject(channelList.getSelectedItem().toString());
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }
        Integer position = null;
        int historyIndex = 0;
        if (byPosition) {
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
                position = null;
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
            channels.remove(position);
        }
        if (favorites.length() > 0) {
            // Favourites sit at the end of the channel list; renumber them there.
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favourite = favorites.optJSONObject(i);
                try {
                    // Example: with channels.length() 93 and 2 favourites, they get "pos" 91 and
                    // 92 and "favPos" 1 and 2.
                    favourite.put("pos", channels.length() - favorites.length() + i);
                    favourite.put("origPos", channels.length() - favorites.length() + i);
                    favourite.put("favPos", i + 1);
                    JSONArray allChannels = channels;
                    allChannels.put(allChannels.length() - favorites.length() + i, favourite);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            parseChannels();
            channelAdapter.refilter(channels, groups, currentGroup, favorites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // No favourites left: drop the favourites group entry.
            channels.optJSONArray(0).remove(channels.optJSONArray(0).length() - 1);
            parseChannels();
            if (byPosition) {
                // Removal by position only comes from the favourites group, which no longer
                // exists, so group 1 is shown.
                selectGroup(channelList, channelAdapter, 1);
            } else {
                channelAdapter.refilter(channels, groups, currentGroup, favorites);
                channelAdapter.notifyDataSetChanged();
            }
        }
        for (; historyIndex < recentChannels.size(); historyIndex++) {
            if (recentChannels.get(historyIndex).equals(position) || recentChannels.get(historyIndex).intValue() > channelCount) {
                recentChannels.remove(historyIndex);
                historyIndex--;
            }
        }
    }

    /**
     * Starts catch-up playback of channelJson's stream at archiveTime plus offset seconds. The URL
     * carries the position as "utc" and the current time as "lutc"; offset 900 requests utc =
     * archiveTime + 900. The archive guide comes from the local guide or the server, and the
     * player is rebuilt.
     */
    private void startArcPlayback(int offset) {
        Logger.logMessage("arcLaunch");
        lastUtc = System.currentTimeMillis() / 1000L;
        arcState = 1;
        delayHandler.removeCallbacks(infobarRefreshRunnable);
        if (offset != 0) {
            archiveDay = archiveTime + archiveResetValue;
        } else {
            archiveResetValue = 0;
            archiveDay = archiveTime;
        }
        // prepareArchive reads currentUrl from channelJson, so callers set channelJson first.
        prepareArchive();
        if (currentUrl.contains("?")) {
            archiveUrl = currentUrl + "&utc=" + archiveDay + "&lutc=" + lastUtc;
        } else {
            archiveUrl = currentUrl + "?utc=" + archiveDay + "&lutc=" + lastUtc;
        }
        streamUri = Uri.parse(archiveUrl);
        JSONObject allEpg = LocalEpg.schedules;
        if (allEpg != null && allEpg.has(channelNumber)) {
            epgData = LocalEpg.getArchive(channelNumber);
        } else {
            fetchEpgArchive();
        }
        releasePlayer();
        showConnecting();
        // timeShiftStarting is set by startTimeShift. In that case the archive panel and the resume step
        // are skipped, and the flag is cleared for the next call.
        if (!timeShiftStarting) {
            updateChannelInfo();
            resumeArchive();
        }
        timeShiftStarting = false;
        // forceRestart makes the later return to live restart the stream, even on the same
        // channel.
        forceRestart = true;
        showInfoOverlay();
    }

    private int getItemIdAt(int index) {
        // The list row id is cut down to int.
        return (int) historyList.getAdapter().getItemId(index);
    }

    /**
     * Restores the order saved in "origPos". Channels are sorted by it, put back at indices 1, 2,
     * ... in that order, and given "pos" from origPos. Favourites are renumbered 1, 2, ... in the
     * restored order. A channel without "origPos" compares as equal.
     */
    private void sortChannelsByOrigPos() {
        ArrayList list = new ArrayList<>();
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
                    return 0;
                }
                return firstPos - secondPos;
            }
        });
        int favouriteCount = 0;
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject channel = (JSONObject) list.get(i);
                channel.put("pos", ((JSONObject) list.get(i)).optInt("origPos"));
                if (!channel.optString("favPos").isEmpty()) {
                    int nextFavourite = favouriteCount + 1;
                    channel.put("favPos", nextFavourite);
                    favouriteCount = nextFavourite;
                }
                channels.put(i + 1, channel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void scrollSelection(ListView view, int step) {
        // Paging up from the first row, or down from the last row, moves to the neighbouring day
        // only with archive access and paging armed. Otherwise the selection stays put.
        if (view.getSelectedItemPosition() == 0 && step == rowsPerPage * -1) {
            if (hasAccess && groupMenuVisible) {
                scrollUp(view);
            }
        } else if (view.getSelectedItemPosition() == view.getAdapter().getCount() - 1 && step == rowsPerPage) {
            if (hasAccess && groupMenuVisible) {
                scrollDown(view);
            }
        } else if (view.getSelectedItemPosition() + step >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if (view.getSelectedItemPosition() + step < 0) {
            view.setSelection(0);
        } else {
            // Example: selection 10 and step 15 in a 40-row list put row 25 420 pixels down a
            // 900-pixel list.
            int target = view.getSelectedItemPosition() + step;
            int height = view.getHeight();
            int rows = rowsPerPage;
            // Keep the selected row near the middle of the list.
            view.setSelectionFromTop(target, height / rows * (rows / 2));
        }
    }

    /**
     * Copies the highlighted channel list row into the browsing fields: channelNumber,
     * currentChannelKey, channelUrl, channelName, channelPosition, selectedPar, the logos and
     * archiveId. Any failure, including no selection, returns false.
     */
    private boolean loadSelectedChannel() {
        try {
            JSONObject selected = new JSONObject(channelList.getSelectedItem().toString());
            channelNumber = currentChannelKey = selected.optString("chNr");
            channelUrl = selected.optString("chUrl");
            channelName = selected.optString("chName");
            channelPosition = selected.optString("pos");
            selectedPar = selected.optString("par");
            selectedLogo = selected.optString("logo");
            channelLogoSmall = selected.optString("logoSmall");
            this.archiveId = selected.optString("chArc");
            return true;
        } catch (Throwable e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Clears all audio and subtitle choices before a new stream. audioTrackPosition and subtitleTrackPosition of
     * -1 mean nothing is selected.
     */
    private void resetTrackSelection() {
        isRestarting = false;
        audioTrackKey = null;
        audioTrackPosition = -1;
        subtitleTrackKey = null;
        subtitleTrackPosition = -1;
        lastTrackType = 1;
        audioTrackGroups = null;
        textTrackGroups = null;
        trackSelection = null;
        trackInfo = null;
        audioTracks.clear();
        subtitleTracks.clear();
    }

    /**
     * Pauses catch-up playback and stops the catch-up clock, so the position stops advancing. The
     * info bar appears unless it is pinned.
     */
    private void pauseArchive() {
        Logger.logMessage("arcPause");
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            if (currentPlayer.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
            statusText.setText("Paused");
            if (!infoPinned) {
                showInfoOverlay();
            }
            delayHandler.removeCallbacks(archiveRunnable);
        }
    }

    /**
     * Per-channel file suffix: the channel number, or the position for "ext" channels, which all
     * share that number.
     */
    private void resolveCacheKey() {
        if (channelNumber.equals("ext")) {
            cacheKey = channelPos;
        } else {
            cacheKey = channelNumber;
        }
    }

    /**
     * Starts AccessActivity and closes every activity of this task.
     */
    private void openAccess() {
        startActivity(new Intent(this, AccessActivity.class));
        finishAffinity();
    }

    /**
     * Turns a live pause into catch-up. The offset is how far the programme on air has run, so
     * playback continues from the live point: a programme that started 600 seconds ago gives
     * offset 600. timeShiftStarting stops startArcPlayback from resuming, so the caller's pause
     * takes effect.
     */
    private void startTimeShift() {
        lastUtc = System.currentTimeMillis() / 1000L;
        channelJson = HttpJsonUtil.parseJsonObject(channels.optJSONObject(channelIndex).toString());
        archivePos = channelPos;
        archiveTime = (long) currentChannelInfo.optInt("start1");
        int offset = archiveResetValue = (int) (lastUtc - archiveTime);
        timeShiftStarting = true;
        startArcPlayback(offset);
    }

    /**
     * Loads the saved subtitle key for the channel. A saved "off" choice, or none, leaves
     * subtitleTrackKey null, and initPlayer then disables the subtitle renderer.
     */
    private void loadSubtitlePreference() {
        resolveCacheKey();
        if (FileStorage.fileExists("subs-" + cacheKey)) {
            if ((subtitleTrackKey = FileStorage.readFile("subs-" + cacheKey)).contains("off")) {
                subtitleTrackKey = null;
            }
        } else {
            subtitleTrackKey = null;
        }
    }

    /**
     * Rebuilds the player for the current streamUri. Unless isRestarting is set, the spinner
     * appears while the bar is hidden. "Restarting" shows as a toast when nothing else is on
     * screen, and in the status text otherwise.
     */
    private void showRestarting() {
        if (!isRestarting) {
            if (infoLayout.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            if (infoLayout.getVisibility() == View.GONE && chanMenuOuter.getVisibility() == View.GONE) {
                showMessage("Restarting");
            } else {
                statusText.setText("Restarting...");
            }
        }
        releasePlayer();
        initPlayer();
    }

    /**
     * Resumes catch-up playback, restarts the catch-up clock at once and hides the bar after 4
     * seconds.
     */
    private void resumeArchive() {
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null && !currentPlayer.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
        statusText.setText("Resumed");
        delayHandler.removeCallbacks(archiveRunnable);
        delayHandler.post(archiveRunnable);
        mainHandler.removeCallbacks(hideRunnable);
        mainHandler.postDelayed(hideRunnable, 4000L);
    }

    /**
     * Lists the text tracks of renderer 3 from trackInfo, once per stream. CEA-608 tracks without
     * a language are left out. The label is the language, else the MIME subtype, else "SUB n". The
     * audio button icon shows whether any subtitles exist.
     */
    private void collectSubtitleTracks() {
        if (trackInfo != null && subtitleTracks.size() <= 0) {
            MappingTrackSelector.MappedTrackInfo info = trackInfo;
            if (info.length > 1) {
                // Renderer 3 holds the text tracks.
                textTrackGroups = info.getTrackGroups(3);
                int group = 0;
                while (true) {
                    TrackGroupArray groupArray = textTrackGroups;
                    if (group >= groupArray.length) {
                        break;
                    }
                    TrackGroup trackGroup = groupArray.get(group);
                    for (int track = 0; track < trackGroup.length; track++) {
                        String language = trackGroup.getFormat(track).language;
                        String mimeType = trackGroup.getFormat(track).sampleMimeType.replace("application/", "");
                        if (language != null || !mimeType.equals("cea-608")) {
                            String label;
                            if (language != null) {
                                label = language.toUpperCase();
                            } else {
                                label = mimeType.toUpperCase();
                            }
                            if (label.equals("")) {
                                label = "SUB " + (group + track + 1);
                            }
                            subtitleTracks.add(new Channel(label, "3-" + group + "-" + track));
                        }
                    }
                    group++;
                }
                if (subtitleTracks.size() > 0) {
                    audioButton.setBackgroundResource(R.drawable.ic_audio_subs);
                    return;
                }
                audioButton.setBackgroundResource(R.drawable.ic_audio);
                return;
            }
        }
    }

    /**
     * Steps catch-up playback forward by catchUpStep seconds. While the position is behind now, it
     * advances by catchUpStep + 1 and reloads after a second: 1000 with a 300-second step becomes
     * 1301. Otherwise the live URL takes over and the channel view appears a second later.
     */
    private void checkArchiveEnd() {
        if (arcState == 1) {
            lastUtc = System.currentTimeMillis() / 1000L;
            mainHandler.removeCallbacks(autoSwitchTask);
            mainHandler.removeCallbacks(reloadArchiveTask);
            long now = lastUtc;
            long start = archiveTime;
            int offset = archiveResetValue;
            if (now > start + offset) {
                archiveResetValue = offset + (catchUpStep + 1);
                isLive = false;
                mainHandler.postDelayed(reloadArchiveTask, 1000L);
            } else {
                // Caught up with the live stream.
                streamUri = Uri.parse(archiveUrl = currentUrl);
                isLive = true;
                mainHandler.postDelayed(autoSwitchTask, 1000L);
                delayHandler.removeCallbacks(archiveRunnable);
                delayHandler.postDelayed(archiveRunnable, 1000L);
                statusText.setText("Live");
            }
            showInfoOverlay();
        }
    }

    /**
     * Copies the highlighted row into the fields that the external player and the PIN check use.
     * Returns false when nothing is selected or the row does not parse.
     */
    private boolean loadChannelFields() {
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
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            if (currentPlayer.getPlayWhenReady()) {
                pauseArchive();
            } else {
                resumeArchive();
            }
        }
    }

    /**
     * Finds the first group whose "pos" is not below channelIndex. If none matches, currentGroup
     * ends at groups.length(). This is skipped when the current group is 0 or there are no groups.
     */
    private void updateCurrentGroup() {
        if ((previousGroup = currentGroup) != 0 && groups.length() != 0) {
            int group = 1;
            while (group < groups.length()) {
                // Example with group "pos" 0, 40 and 75: channelIndex 45 fails against 40 and
                // passes 75, giving group 2. Index 80 passes none and ends in group 3.
                if (channelIndex <= channels.optJSONArray(0).optJSONObject(group).optInt("pos")) {
                    currentGroup = group;
                    break;
                }
                group++;
                currentGroup = group;
            }
            FileStorage.writeFile("currentGroup", Integer.toString(currentGroup));
        }
        if (currentGroup != previousGroup) {
            groupChanged = true;
        }
    }

    private void scrollToEnd(ListView view) {
        view.setSelection(view.getCount() - 1);
    }

    /**
     * Immersive sticky full screen: the system bars stay hidden and reappear only briefly after a
     * swipe.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * When no channel loaded, puts a placeholder group and one "ext" channel into channels so the
     * list, the player and the info bar have something to show, and points all counters at it.
     */
    public void ensureDefaultPlaylist() {
        JSONArray allChannels = channels;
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
            if (allChannels == null) {
                channels = new JSONArray();
            }
            try {
                defaultGroup.put(0, mainEntry);
                channels.put(0, defaultGroup);
                channels.put(1, defaultChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            channelIndex = 1;
            channelCount = 1;
            groupCount = 1;
            groups = defaultGroup;
            currentGroup = 1;
        }
    }

    /**
     * Clears the retry bookkeeping and cancels a pending retry. Called on the ready state and when
     * switching channels.
     */
    public void resetRetryState() {
        errorCount = 0;
        isRestarting = false;
        retryPending = false;
        delayHandler.removeCallbacks(retryTask);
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

    /**
     * Reads "zapType", or "0" when it is unset.
     */
    public void loadZapType() {
        if (FileStorage.fileExists("zapType")) {
            zapTypeSetting = FileStorage.readFile("zapType");
        } else {
            zapTypeSetting = "0";
        }
    }

    /**
     * Binds the views, reads the display modes and starts EpgLoadTask, which builds the first
     * screen when done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("onCreate " + this.getClass().getSimpleName());

        // Permits network and disk access on the UI thread; fetchEpgArchive, called from
        // startArcPlayback, runs there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.fullscreen);

        this.tracker = ((App)getApplication()).getTracker();
        FirebaseAnalytics.getInstance(this);

        // The media session callback only records, in App.mediaButtonPressed, that a media button
        // was used.
        this.mediaSession = new MediaSession(this, "MEDIA_SESSION_TAG");
        this.mediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                Logger.logMessage("onMediaButtonEvent");
                App.mediaButtonPressed = true;
                return super.onMediaButtonEvent(intent);
            }
        });

        playerContainer = findViewById(R.id.frameLayout);
        clockView = findViewById(R.id.fsClock);
        numberKeyField = findViewById(R.id.fsNumberKeyField);
        chanMenuOuter = findViewById(R.id.chanMenuOuter);
        topGroupName = findViewById(R.id.topGroupName);
        groupTitleView = findViewById(R.id.groupName);
        groupIcon = findViewById(R.id.groupIcon);

        topArcName = findViewById(R.id.topArcName);
        arcChanIcon = findViewById(R.id.arcChanIcon);
        arcChanNameText = findViewById(R.id.arcChanName);
        arcDateText = findViewById(R.id.arcDate);

        settingsMenuList = findViewById(R.id.settingsMenuList);
        channelList = findViewById(R.id.chanList);
        groupListView = findViewById(R.id.groupList);
        epgList = findViewById(R.id.arcList);
        menuList = findViewById(R.id.menuToolsList);

        historyList = findViewById(R.id.historyList);
        audioListContainer = findViewById(R.id.audioListOuter);
        audioList = findViewById(R.id.audioList);

        menuContainerBottom = findViewById(R.id.menuContainerBottom);
        menuToolPanel = findViewById(R.id.menuToolPanel);
        favouriteButtonText = findViewById(R.id.redDotText);
        sortLabel = findViewById(R.id.yellowDotText);
        groupToolPanel = findViewById(R.id.groupToolPanel);
        arcToolPanel = findViewById(R.id.arcToolPanel);
        dayDownButton = findViewById(R.id.dayDownButton);
        dayUpButton = findViewById(R.id.dayUpButton);
        timerButtonText = findViewById(R.id.timerButtonText);

        bottomBar = findViewById(R.id.chListEPGOuter);
        menuDescIcon = findViewById(R.id.menu_DescIcon);
        currentProgramTitle = findViewById(R.id.menu_channelInfoTitle);
        nextProgramText = findViewById(R.id.menu_channelInfoNext);
        currentProgramTime = findViewById(R.id.menu_Time1);
        nextProgramTime = findViewById(R.id.menu_Time2);
        programProgress = findViewById(R.id.menu_progress);
        descriptionText = findViewById(R.id.menu_channelInfoDesc);
        infoScroll = findViewById(R.id.menu_channelInfoProgress);

        menuPanel = findViewById(R.id.menuTools);
        settingsMenuOuter = findViewById(R.id.settingsMenuOuter);
        versionText = findViewById(R.id.settingsMenuVersionText);
        versionText.setText("Version " + App.versionName);

        infoLayout = findViewById(R.id.infoBar);
        controlLayout = findViewById(R.id.infoBarInner);
        infoPanel = findViewById(R.id.channelInfo);
        scrollView = findViewById(R.id.channelInfoProgress);
        channelInfoTitleText = findViewById(R.id.channelInfoTitle);
        channelInfoDescText = findViewById(R.id.channelInfoDesc);
        channelNumberText = findViewById(R.id.channelNumber);
        favouriteButton = findViewById(R.id.channelNmFav);
        channelNameText = findViewById(R.id.channelName);
        progressBar = findViewById(R.id.progressBar);
        timeView = findViewById(R.id.channelTime1);
        channelEndTime = findViewById(R.id.channelTime2);
        channelEpgNow = findViewById(R.id.channelEPG1);
        channelEpgNext = findViewById(R.id.channelEPG2);
        channelLeftNow = findViewById(R.id.channelLeft1);
        channelLeftNext = findViewById(R.id.channelLeft2);

        channelIcon = findViewById(R.id.chPicon);
        statusText = findViewById(R.id.bitrateValue);
        channelTitleView = findViewById(R.id.debugWindow);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        overlayLayout = findViewById(R.id.fsTools);
        audioButton = findViewById(R.id.fsToolsAudio);
        playPauseButton = findViewById(R.id.fsToolsPlayPause);
        extPlayerButton = findViewById(R.id.fsToolsExtPlayer);

        volumeLayout = findViewById(R.id.volumeProgress);
        volumeIcon = findViewById(R.id.volume);
        volumeBar = findViewById(R.id.volProgVertical);
        muteIcon = findViewById(R.id.volumeMute);

        aspectLabel = findViewById(R.id.aspectWindow);
        exitConfirmView = findViewById(R.id.exitWindow);

        pinLayout = findViewById(R.id.parentWindow);
        parentPinField = findViewById(R.id.parentPIN);

        clearErrorState();

        dataSourceFactory = buildDataSourceFactory(true);
        playerView = findViewById(R.id.player_view);
        playerView.setClickable(false);
        // An empty Toast, so toast.cancel() works before the first message.
        toast = new Toast(this);

        if (Util.SDK_INT >= Build.VERSION_CODES.M || App.isFireTv)
        {
            try
            {
                this.display = getWindowManager().getDefaultDisplay();
                this.displayModes = this.display.getSupportedModes();
                this.currentMode = this.display.getMode();
                this.currentMode2 = this.currentMode;
                // Collect the ids of all modes that share the current resolution
                if (this.displayModes != null)
                {
                    for (int i = 0; i < this.displayModes.length; i++)
                    {
                        if (this.currentMode.getPhysicalWidth() == this.displayModes[i].getPhysicalWidth() && this.currentMode.getPhysicalHeight() == this.displayModes[i].getPhysicalHeight())
                        {
                            this.modeIds.add(this.displayModes[i].getModeId());
                        }
                    }
                }

                // Index of the starting mode in modeIds. Current, last and target start equal, so
                // no switch happens until a check picks another mode.
                int modeIndex = this.modeIds.indexOf(this.display.getMode().getModeId());
                this.currentModeIndex = modeIndex;
                this.lastModeIndex = modeIndex;
                this.targetModeIndex = modeIndex;
            }
            catch (IllegalStateException e)
            {
                Logger.logError(e);
            }
        }

        loadTask = new EpgLoadTask().execute();
    }

    /**
     * Deletes "parentCode", so an entered PIN unlocks channels only until the activity is
     * destroyed. "firstRun" and "chanHistory" are deleted as well.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy " + this.getClass().getSimpleName());
        this.mediaSession.release();
        FileStorage.deleteFile("firstRun");
        FileStorage.deleteFile("chanHistory");
        FileStorage.deleteFile("parentCode");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // firstPress marks a key as "first press, not a repeat". It is set true here and reset
        // by the tracked cases below from getRepeatCount. onKeyUp reads it so a held key does not
        // also fire its short-press action.
        firstPress = true;

        // Breaking out of this block falls back to the escape handling below
        focusedKeys:
        {
            // These keys act only when the player, the info bar or the info panel has focus; open
            // lists handle their own keys.
            if (playerContainer.isFocused() || controlLayout.isFocused() || scrollView.isFocused())
            {
                // keyCode - KEYCODE_0 gives the digit 1 to 9. Example: KEYCODE_5 appends 5.
                // KEYCODE_0 is not in this range and has its own case.
                if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)
                {
                    startChannelInput();
                    appendChannelDigit(keyCode - KeyEvent.KEYCODE_0);
                    return true;
                }

                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        // In catch-up, back is handled on release, where it returns to live.
                        if (arcState != 1)
                        {
                            showExitConfirm();
                        }
                        return true;

                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                    case KeyEvent.KEYCODE_PROG_BLUE:
                        return true;

                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up and down record whether this is a first press or a repeat. Holding
                        // either key changes the volume by 5 per repeat, except while the info
                        // panel scrolls.
                        keyEvent.startTracking();
                        firstPress = keyEvent.getRepeatCount() == 0;
                        if (!scrollView.isFocused() && !firstPress)
                        {
                            changeVolume(5);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        keyEvent.startTracking();
                        firstPress = keyEvent.getRepeatCount() == 0;
                        if (!scrollView.isFocused() && !firstPress)
                        {
                            changeVolume(-5);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (arcState == 1)
                        {
                            // Left in catch-up steps back 60 seconds, then continues to the
                            // default handling.
                            catchUpStep = 60;
                            syncPlaybackTime();
                            break focusedKeys;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_A:
                    case KeyEvent.KEYCODE_P:
                    case KeyEvent.KEYCODE_U:
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // The confirm and play keys only start tracking here; onKeyUp and
                        // onKeyLongPress act on them.
                        keyEvent.startTracking();
                        firstPress = keyEvent.getRepeatCount() == 0;
                        return true;

                    case KeyEvent.KEYCODE_F:
                        // In catch-up playback F steps forward 300 seconds. Otherwise it only
                        // cancels a pending connection retry.
                        if (arcState == 1)
                        {
                            catchUpStep = 300;
                            checkArchiveEnd();
                        }
                        else
                        {
                            delayHandler.removeCallbacks(retryTask);
                        }
                        return true;

                    case KeyEvent.KEYCODE_M:
                    case KeyEvent.KEYCODE_MENU:
                        // The first menu press records that the device has a menu key and rebuilds
                        // the settings adapter.
                        if (!App.menuButtonPressed)
                        {
                            App.menuButtonPressed = true;
                            FileStorage.writeFile("menuButton", "1");
                            this.settingsAdapter = new SettingsAdapter(this.displayModes, this.modeIds);
                        }
                        if (!App.menuButtonEnabled)
                        {
                            break focusedKeys;
                        }
                        keyEvent.startTracking();
                        firstPress = keyEvent.getRepeatCount() == 0;
                        return true;

                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_CAPTIONS:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    case 999999999:
                        // The track keys open the audio and subtitle panel.
                        showTrackList();
                        return true;

                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        // W and previous step catch-up back 300 seconds, or start catch-up from
                        // live, then end in the T case.
                        catchUpStep = 300;
                        syncPlaybackTime();

                    case KeyEvent.KEYCODE_T:
                        return true;

                    case KeyEvent.KEYCODE_Y:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                        toggleClock();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // Any setting other than "0" makes fast-forward raise the volume. In
                        // catch-up it steps 300 seconds forward.
                        if (!ffrwButtonsSetting.equals("0"))
                        {
                            changeVolume(5);
                            break focusedKeys;
                        }
                        if (arcState == 1)
                        {
                            catchUpStep = 300;
                            checkArchiveEnd();
                            break focusedKeys;
                        }

                    case KeyEvent.KEYCODE_Z:
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        // Z and R1 cycle the aspect mode.
                        applyAspectRatio("manual");
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Next steps catch-up forward 300 seconds. In live playback
                        // checkArchiveEnd does nothing.
                        catchUpStep = 300;
                        checkArchiveEnd();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Any setting other than "0" turns rewind into volume down. Otherwise,
                        // during live playback without access it opens the track list. In every
                        // other case it steps back 300 seconds.
                        if (!ffrwButtonsSetting.equals("0"))
                        {
                            changeVolume(-5);
                            break focusedKeys;
                        }
                        if (arcState != 1 && !checkAccess())
                        {
                            showTrackList();
                            return true;
                        }
                        catchUpStep = 300;
                        syncPlaybackTime();
                        break focusedKeys;

                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        // Channel up and down zap within the current group's range.
                        shiftChannel(1);
                        return true;

                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        shiftChannel(-1);
                        return true;

                    default:
                        break focusedKeys;
                }

                // Left (outside the archive) and right arrive here
                if (arcState != 1)
                {
                    keyEvent.startTracking();
                    firstPress = keyEvent.getRepeatCount() == 0;
                    return true;
                }
                // Right in catch-up steps 60 seconds forward.
                catchUpStep = 60;
                checkArchiveEnd();
            }
        }
        // Outside those focused views, and for keys left over, X and escape ask to exit and
        // everything else goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ESCAPE)
        {
            return super.onKeyDown(keyCode, keyEvent);
        }
        showExitConfirm();
        return true;
    }

    /**
     * Long presses on the player. In live playback, left switches to the last channel and right
     * opens the schedule. The confirm keys show the tools overlay, and A, P and the play keys hand
     * the stream to an external player. Menu opens settings, and play/pause restarts the live
     * stream.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (playerContainer.isFocused() || controlLayout.isFocused() || scrollView.isFocused() || volumeLayout.isFocused())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (arcState == 0)
                    {
                        // groupMenuVisible is cleared so the repeats of this held key do not page
                        // the list it opens.
                        groupMenuVisible = false;
                        switchToLast();
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (arcState == 0)
                    {
                        groupMenuVisible = false;
                        loadChannelInfo();
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showOverlay();
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    this.toast.cancel();
                    this.statusText.setText("External player");
                    if (arcState == 0)
                    {
                        launchExternalPlayer(this.channelPos);
                    }
                    else if (arcState == 1)
                    {
                        // In catch-up, the external player gets the archive URL at archiveTime.
                        playArchiveExternally(channelPos, archiveTime);
                    }
                    return true;

                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    if (!App.menuButtonEnabled)
                    {
                        break;
                    }
                    this.firstPress = event.getRepeatCount() == 0;
                    showSettings();
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    if (arcState == 0)
                    {
                        showRestarting();
                    }
                    else if (arcState == 1)
                    {
                        // In catch-up playback a long Play/Pause does the same as Stop in onKeyUp:
                        // it sets forceRestart, hides the list and cancels the pending archive task.
                        this.forceRestart = true;
                        hideList();
                        this.delayHandler.removeCallbacks(this.archiveRunnable);
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Key releases on the player run the short-press actions, most of them only when firstPress
     * shows the key was not held.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (this.playerContainer.isFocused() || this.controlLayout.isFocused() || this.scrollView.isFocused() || this.volumeLayout.isFocused())
        {
            if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)
            {
                // Digits were handled on press. This moves focus to the number field, so further
                // digits reach its listener.
                if (numberKeyField.getVisibility() == View.VISIBLE)
                {
                    numberKeyField.requestFocus();
                }
                return true;
            }
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_BUTTON_B:
                    if (arcState == 1)
                    {
                        this.forceRestart = true;
                        hideList();
                        this.delayHandler.removeCallbacks(this.archiveRunnable);
                    }
                    return true;

                case KeyEvent.KEYCODE_0:
                    switchToLast();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_INFO:
                    // A held up key already changed the volume, so its release does nothing. The Y
                    // button opens the bar either way.
                    if (!firstPress && keyCode != KeyEvent.KEYCODE_BUTTON_Y)
                    {
                        return false;
                    }
                    showInfoOverlay();
                    // Hidden 5 seconds later.
                    this.mainHandler.postDelayed(this.hideRunnable, 5000L);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    if (!firstPress)
                    {
                        return false;
                    }
                    if (arcState == 1)
                    {
                        loadChannelInfo();
                    }
                    else if (this.recentChannels.size() > 2)
                    {
                        this.groupMenuVisible = true;
                        showHistoryPanel();
                        this.mainHandler.removeCallbacks(this.historyAutoSelectTask);
                        // Without further keys, the highlighted channel plays after 3 seconds.
                        this.mainHandler.postDelayed(this.historyAutoSelectTask, 3000L);
                    }
                    else
                    {
                        switchToLast();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right zap only in live playback and only while no list has focus. A
                    // held key does nothing on release.
                    if (arcState == 0 && !this.channelList.isFocused() && !this.groupListView.isFocused() && !this.epgList.isFocused())
                    {
                        if (firstPress)
                        {
                            shiftChannel(-1);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (arcState == 0 && !this.channelList.isFocused() && !this.groupListView.isFocused() && !this.epgList.isFocused())
                    {
                        if (firstPress)
                        {
                            shiftChannel(1);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_H:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (firstPress)
                    {
                        // A short confirm opens the channel list through reloadChannels.
                        reloadChannels();
                    }
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (firstPress)
                    {
                        if (arcState == 0)
                        {
                            // Pausing live playback with catch-up access becomes a paused catch-up
                            // stream at the live point. Without access, the live player just
                            // pauses.
                            if (checkAccess())
                            {
                                startTimeShift();
                            }
                            pausePlayback();
                        }
                        else if (arcState == 1)
                        {
                            pauseArchive();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    loadChannelInfo();
                    return true;

                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    showSettings();
                    return true;

                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    if (!App.menuButtonEnabled)
                    {
                        break;
                    }
                    // A short menu press opens the schedule; a long press has already opened
                    // settings.
                    if (firstPress)
                    {
                        loadChannelInfo();
                    }
                    return true;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (firstPress)
                    {
                        SimpleExoPlayer currentPlayer = this.player;
                        if (currentPlayer != null)
                        {
                            if (arcState == 0)
                            {
                                // Playback resumes only if getPlayWhenReady() is false on the live player.
                                // In catch-up playback resumeArchive is always called.
                                if (!currentPlayer.getPlayWhenReady())
                                {
                                    resumePlayback();
                                }
                            }
                            else if (arcState == 1)
                            {
                                resumeArchive();
                            }
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    if (arcState == 0)
                    {
                        showRestarting();
                    }
                    else if (arcState == 1)
                    {
                        this.forceRestart = true;
                        hideList();
                        this.delayHandler.removeCallbacks(this.archiveRunnable);
                    }
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                    if (this.firstPress)
                    {
                        // Play/pause in live playback with access goes through time shift first,
                        // as pause does.
                        if (arcState == 0)
                        {
                            if (checkAccess())
                            {
                                startTimeShift();
                            }
                            togglePlayback();
                        }
                        else if (arcState == 1)
                        {
                            togglePause();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_DEL:
                    // DEL asks to exit.
                    showExitConfirm();
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logMessage("onPause " + getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled here.
        if (requestCode != 0) {
            return;
        }
        // A granted permission calls onPermissionGranted(true); a refusal only shows "Update
        // cancelled!".
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.logMessage("Permission granted!");
            onPermissionGranted(true);
        } else {
            Logger.logMessage("Permission denied!");
            showMessage("Update cancelled!");
        }
    }

    /**
     * On return to the activity, re-reads the button and buffer settings and restarts playback,
     * since onStop released the player; forceRestart makes showChannelView replay the same
     * channel. Without channels it returns to the start screen.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logMessage("onRestart " + getClass().getSimpleName());
        loadBufferSettings();
        loadLrButtonSetting();
        loadFfrwButtonSetting();
        if (channels == null || channels.length() <= 1) {
            showStartScreen();
            return;
        }
        forceRestart = true;
        // The restored view follows what was on screen: channel menu controls, the archive stream
        // reloaded when arcState is 1, or the channel view.
        if (chanMenuOuter.getVisibility() == View.VISIBLE) {
            playChannel();
        } else if (arcState == 1) {
            reloadArchiveStream();
            showInfoOverlay();
        } else {
            showChannelView();
        }
        // The guide refresh that onStop removed is posted again.
        delayHandler.post(multiEpgRunnable);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("onRestoreInstanceState " + getClass().getSimpleName());
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records "lastState" as "fullscreen", hides the system bars, resumes a paused player and
     * fetches the AccessibilityManager the lists use to place the selection.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("onResume " + getClass().getSimpleName());
        FileStorage.writeFile("lastState", "fullscreen");
        hideSystemUi();
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
        // Cleared on each resume; the media session callback sets it again.
        App.mediaButtonPressed = false;
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled() && settingsMenuOuter.getVisibility() == View.VISIBLE) {
            settingsMenuList.announceForAccessibility("Settings");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("onSaveInstanceState " + getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends a "Live" screen view and starts the once-a-second timer check, which onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.logMessage("onStart " + getClass().getSimpleName());
        tracker.setScreenName("Live");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        delayHandler.post(timerCheckRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logMessage("onStop " + getClass().getSimpleName());
        // Pending guide refresh, infobar refresh, timer check and auto-switch callbacks are removed
        // before the player is released so none run against a released player.
        delayHandler.removeCallbacks(multiEpgRunnable);
        delayHandler.removeCallbacks(infobarRefreshRunnable);
        delayHandler.removeCallbacks(timerCheckRunnable);
        mainHandler.removeCallbacks(autoSwitchTask);
        releasePlayer();
    }

    /**
     * Pauses playback when the system ends visible-behind mode.
     */
    @Override
    public void onVisibleBehindCanceled() {
        Logger.logMessage("onVisibleBehindCanceled " + getClass().getSimpleName());
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
        super.onVisibleBehindCanceled();
    }

    private void clearErrorState() {
    }

    private void onPermissionGranted(boolean granted) {
    }

    /**
     * Runs from retryTask. After three counted attempts it gives up: the retry state is cleared,
     * "Connect failed!" shows, and the bar appears if nothing else is on screen. Otherwise, with a
     * retry pending, it counts the attempt and rebuilds the player.
     */
    public void retryConnection() {
        if (errorCount >= 3) {
            resetRetryState();
            statusText.setText("Connect failed!");
            if (infoLayout.getVisibility() == View.GONE && chanMenuOuter.getVisibility() == View.GONE) {
                infoLayout.setVisibility(View.VISIBLE);
            }
            loadingSpinner.setVisibility(View.GONE);
            applyPendingChanges();
            return;
        }
        if (retryPending) {
            errorCount++;
            Logger.logMessage("Retrying " + errorCount + "..");
            statusText.setText("Retrying " + errorCount + "..");
            if (player != null) {
                showRestarting();
            }
        }
    }

    /**
     * Schedules retryConnection after (errorCount + 2) * 250 ms: 500 ms for the first attempt,
     * then 750 and 1000. Any earlier pending retry is replaced.
     */
    public void scheduleRetry() {
        if (infoLayout.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        retryPending = true;
        delayHandler.removeCallbacks(retryTask);
        delayHandler.postDelayed(retryTask, (errorCount + 2) * 250);
    }
    /**
     * Sets archiveDay to the current catch-up position and appends it as "utc", along with the
     * lutc time from the start. It joins with "&" when the URL already has a query and "?"
     * otherwise.
     */
    private void buildArchiveUrl() {
        archiveDay = archiveTime + archiveResetValue;
        if (currentUrl.contains("?")) {
            archiveUrl = currentUrl + "&utc=" + archiveDay + "&lutc=" + lastUtc;
        } else {
            archiveUrl = currentUrl + "?utc=" + archiveDay + "&lutc=" + lastUtc;
        }
        streamUri = Uri.parse(archiveUrl);
    }

    /**
     * currentUrl is the live stream URL that the archive parameters are appended to.
     */
    private void prepareArchive() {
        currentUrl = channelJson.optString("chUrl");
    }

    /**
     * Loads the day archiveDay of the open EPG list's channel for populateEpgList.
     */
    private void fetchArchiveForList() {
        fetchEpgArchive();
        channelInfo = epgData;
    }

    /**
     * formatDay expects milliseconds, hence archiveDay * 1000.
     */
    private void populateEpgList(ListView list) {
        epgAdapter = new EpgAdapter(this, channelInfo, accessRules, channelNumber, archiveChannelUrl, true, archivePos, timers, archiveArc, archiveTime);
        list.setAdapter(epgAdapter);
        list.setSelection(findCurrentPosition(epgAdapter, System.currentTimeMillis() / 1000));
        arcDateText.setText(formatDay(archiveDay * 1000));
    }

    /**
     * The start time of the selected EPG row, as a string.
     */
    private String selectedEpgStart() {
        return HttpJsonUtil.parseJsonObject(epgList.getAdapter().getItem(epgList.getSelectedItemPosition()).toString()).optString("start");
    }

    /**
     * Takes the highlighted channel list row as the channel whose EPG opens next; arcLoaded makes
     * closing that EPG return to the list. Like loadSelectedChannel it sets archiveId, which
     * loadEpgView's archive access reads, until loadCurrentChannelFields restores the playing channel's.
     */
    private boolean parseSelectedChannel() {
        Object selectedItem = channelList.getSelectedItem();
        if (selectedItem == null) {
            return false;
        }
        JSONObject selected = HttpJsonUtil.parseJsonObject(selectedItem.toString());
        channelNumber = selected.optString("chNr");
        channelName = selected.optString("chName");
        archiveChannelUrl = selected.optString("chUrl");
        archivePos = selected.optString("pos");
        archiveArc = archiveId = selected.optString("chArc");
        archiveLogo = selected.optString("logo");
        archiveLogoSmall = selected.optString("logoSmall");
        arcLoaded = true;
        return true;
    }

    /**
     * Opens the channel at position index in another app at the programme starting at start, with
     * the same utc and lutc parameters as in-app catch-up. If no app handles it, only a log entry
     * is written.
     */
    private void playArchiveExternally(String index, Long start) {
        String url = channels.optJSONObject(Integer.parseInt(index)).optString("chUrl");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url + (url.contains("?") ? "&" : "?") + "utc=" + start + "&lutc=" + System.currentTimeMillis() / 1000L), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(e);
        }
    }

    /**
     * Stores the highlighted channel list row in "favList"; false when it is there already.
     */
    private boolean addChannelToFavorites() {
        JSONObject selected = HttpJsonUtil.parseJsonObject(channelList.getSelectedItem().toString());
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.optJSONObject(i).optString("chUrl").equals(selected.optString("chUrl"))) {
                return false;
            }
        }
        favorites.put(selected);
        FileStorage.writeFile("favList", favorites.toString());
        return true;
    }

    /**
     * Asks for the PIN of a locked channel: the right PIN stores "parentCode" and switches to the
     * channel, a wrong one counts in wrongPinCount.
     */
    private void showPinDialog(final String par, final int index) {
        pinLayout.setVisibility(View.VISIBLE);
        parentPinField.setText("");
        parentPinField.requestFocus();
        parentPinField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of a confirm key checks the PIN; other keys go to the text
                // field.
                if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                pinLayout.setVisibility(View.GONE);
                // The PIN is compared with the channel's "par" value. A match is stored as
                // "parentCode", which unlocks every locked channel until onDestroy deletes it.
                if (parentPinField.getText().toString().equals(par)) {
                    FileStorage.writeFile("parentCode", par);
                    selectChannel(index);
                } else {
                    wrongPinCount++;
                    // When zapping made the refused channel current, the one that plays is again.
                    if (index == channelIndex) {
                        channelIndex = previousChannel;
                    }
                }
                return true;
            }
        });
    }

    /**
     * "bufferSize" holds an option index of 500 ms steps (index 5 when unset) or, from 500 up,
     * milliseconds; it is the buffer needed before playback starts.
     */
    private void loadBufferSettings() {
        int bufferSize = FileStorage.fileExists("bufferSize") ? Integer.parseInt(FileStorage.readFile("bufferSize")) : 5;
        // Example: unset gives index 5, so 2500 ms before playback, 5000 after a rebuffer, a 15000
        // ms minimum and a 50000 ms maximum. Index 20 gives 10000, 20000, 20000 and 50000.
        playbackBufferMs = bufferSize < 500 ? bufferSize * 500 : bufferSize;
        rebufferMs = playbackBufferMs * 2;
        minBufferMs = Math.max(15000, rebufferMs);
        maxBufferMs = Math.max(50000, minBufferMs);
    }

    /**
     * Any value but "0" turns fast-forward and rewind on the player into volume keys.
     */
    private void loadFfrwButtonSetting() {
        ffrwButtonsSetting = FileStorage.fileExists("ffrwButtonsInMenu") ? FileStorage.readFile("ffrwButtonsInMenu") : "0";
    }

    /**
     * With "1", left and right switch groups in the channel list; otherwise they page it.
     */
    private void loadLrButtonSetting() {
        lrButtonsSetting = FileStorage.readFile("lrButtonsInMenu");
    }

    private void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void resumePlayback() {
        player.setPlayWhenReady(true);
    }

    private void togglePlayback() {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    /**
     * Shows the tools overlay; aspectHideTask hides it again after a manual aspect change.
     */
    private void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
    }

}
