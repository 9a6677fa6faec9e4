package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.a1.f_2;
import com.google.android.exoplayer2.a1.k;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.i0;
import com.google.android.exoplayer2.k0;
import com.google.android.exoplayer2.l0;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.upstream.j;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;
import ixnolix.app.epg.LocalEpg;

// This excerpt is one section of the FullscreenActivity class. It covers the player event
// listener, the background tasks that load channel and EPG data, and the handling of
// restarts, permissions and connection retries. Members used here but declared elsewhere:
//   private void showCurrentProgram()
//   private void loadEpgView()
//   private void prepareLiveLayout()
//   private void initPlayer()
//   private static boolean isBehindLiveWindow(ExoPlaybackException error)
//   private void showMenu()
//   private void fetchEpgArchive()
//   private void loadChannelList()
//   private void loadEpg()
//   private void showControls()
//   private void showMessage(String message)
//   private void showEpgInfo()
//   private void showMenu2()
//   private void applyPendingChanges()
//   private void showErrorMessage(int code)
//   private void showChannelList5()
//   private void showStatus(String message)
//   private void matchDisplayRefreshRate()
//   private void sortChannels()
//   private void showStartScreen()
//   private void hideConnecting()
//   private void loadBufferSettings()
//   private void loadFfrwButtonSetting()
//   private void loadLrButtonSetting()
//   private void fetchEpgArchive2()
//   private void parseChannels()
//   private void loadSettings()
//   private void populateEpgList(ListView view)
//   private void releasePlayer()
//   private void showChannelView()
//   private void showRestarting()
//   public void hideSystemUi()
//   public void ensureDefaultPlaylist()
public class FullscreenActivity extends Activity {

    private boolean isRestarting = false;
    private int connectingCount;
    private int errorCount;

    private int archiveSecond;

    private boolean dimmed;

    private Runnable bufferingTask;

    private boolean allowSeek;

    private JSONArray channels;
    public static JSONArray accessRules = new JSONArray();
    public static String selectedChannel = null;
    public static String epgUrl = "";
    public static String sharedText = "";
    private JSONObject channelInfo;
    private Handler mainHandler;
    private String backupUrl;
    private Runnable refreshRunnable;
    private boolean autoPlay;

    private String currentGroup;
    private boolean infoBarVisible = false;
    private String channelNumber;
    private int lastEpgMinute;
    private String epgId;
    private Handler delayHandler;
    private Runnable hideRunnable;
    private Runnable epgRefreshTask;

    private boolean epgNeedsLoad;
    private com.google.android.gms.analytics.j tracker;

    private String channelLogoSmall;

    private TextView statusText;
    private Uri streamUri;
    private String appName2;
    private RelativeLayout chanMenuOuter;
    private LinearLayout channelPanel;
    private View audioButton;
    private TextView groupTitleView;
    private AccessibilityManager accessibilityManager;
    private ListView channelsAccessibilityView;
    private ListView epgList;
    private int selectedChannelIndex;
    private String channelKey;
    private TextView currentProgramTitle;
    private Runnable groupMenuHideTask;
    private ImageView groupIcon;
    private RelativeLayout infoLayout;
    private ProgressBar loadingBar;
    private LinearLayout infoPanel;
    private LinearLayout bottomBar;
    private TextView currentEpgView;
    private TextView focusedEpgView;
    private boolean channelsLoaded2 = false;
    private ImageView channelIcon2;
    private JSONObject channelJson;
    private JSONObject currentChannelInfo;
    private TextView arcDateText;
    private TextView clockView2;
    private AsyncTask runningTask;
    private boolean externalPlayer;
    private int archiveTime;
    private boolean isSeeking = false;
    private Runnable hideInfoTask;
    private ProgressBar loadingBar2;
    private LinearLayout bottomBar2;
    private Runnable hideInfoRunnable;
    private ScrollView scrollView;
    private String pendingChannel;
    private LinearLayout arcPanel;
    private RelativeLayout controlLayout;
    private Runnable archiveRunnable;
    private int archiveResetValue;
    private RelativeLayout aspectLayout;
    private TextView clockText;
    private ProgressBar bufferBar;
    private String cacheName;
    private int archiveMinute;
    private Runnable autoSwitchTask;
    private JSONArray favorites = new JSONArray();
    private String channelName;
    private Runnable modeSwitchRunnable;
    private int currentMinute;
    private boolean autoPlay2;
    private boolean isLive2 = false;

    private t0 player;
    private d0 backupSource;
    private d_2 trackSelector;
    private j.a dataSourceFactory;
    private f_2.a trackInfo;
    private int displayHeight;
    private int archiveDuration;
    private Long archiveTime2;
    private int archiveMode;
    private FrameLayout playerContainer;
    private static int displayMode;

    public class SourceGroup {
        public Uri[] uris;
        public String[] names;
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (!isCancelled()) {
                fetchEpgArchive2();
            }
            return true;
        }

        @Override protected void onPreExecute() {}

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            populateEpgList(epgList);
            arcDateText.setVisibility(View.VISIBLE);
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    private class EpgScheduleTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONObject params = new JSONObject();
            try {
                // The channel number is URL-encoded before being added to the request parameters;
                // an encoding or JSON failure is logged and the request is still sent.
                params.put("channel", URLEncoder.encode(channelNumber, "UTF-8"));
                params.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                channelInfo = HttpJsonUtil.parseJsonObject(HttpJsonUtil.httpGetJson("https://guide.example/common/scripts/get_epg_schedule.php", params));
            }
            // The task reports success only when the schedule response parsed to an object; on
            // failure the EPG view is left unchanged.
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
            // This task always reports true; the chosen target view is shown even if the fetched
            // info is null.
            return true;
        }

        @Override protected void onPreExecute() {}

        @Override protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // target selects where the result is shown: "infobar" or "menu"; any other value shows
            // nothing.
            if (target.equals("infobar")) {
                showEpgInfo();
            } else if (target.equals("menu")) {
                showMenu();
            }
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    private class ArchiveEpgTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Logger.logMessage("Backgounding archive EPG! Please wait...!");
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
            showCurrentProgram();
            // The hide task is reposted so the overlay stays 4 s from now rather than from an
            // earlier schedule.
            mainHandler.removeCallbacks(hideRunnable);
            mainHandler.postDelayed(hideRunnable, 4000L);
            // Only archive mode 0 chains into the next segment; other modes just refresh the
            // programme display.
            if (archiveMode == 0) {
                archiveResetValue = 0;
                // Advancing archiveTime2 by archiveDuration minutes in seconds, e.g. 30 minutes
                // adds 1800, moves the archive window forward before the archive runnable is
                // reposted.
                archiveTime2 = archiveTime2 + archiveDuration * 60;
                delayHandler.removeCallbacks(archiveRunnable);
                delayHandler.post(archiveRunnable);
            }
        }
    }

    private class EpgRefreshTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The flag is cleared first so a run that finds the minute unchanged reports no new
            // EPG.
            epgNeedsLoad = false;
            Calendar calendar = Calendar.getInstance();
            currentMinute = calendar.get(Calendar.MINUTE);
            // EPG is reloaded at most once per wall-clock minute; with autoPlay the last minute is
            // set to -1 so the next run reloads again.
            if (lastEpgMinute != currentMinute) {
                Logger.logMessage("Load new EPG data!");
                if (!isCancelled()) {
                    loadEpg();
                }
                if (autoPlay) {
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
            showChannelList5();
        }

        @Override protected void onProgressUpdate(Integer... values) { super.onProgressUpdate(values); }
    }

    private class EpgLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            LocalEpg.read("epgData");
            // The EPG refresh is queued before the channel list loads so guide data is refreshed
            // alongside the channels.
            delayHandler.post(epgRefreshTask);
            loadChannelList();
            // Favourites are merged into the channel list before parsing, so parsed channels
            // already carry favourite entries.
            FavouritesMerger.mergeFavourites(channels, favorites);
            parseChannels();
            return "Channels loaded";
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ensureDefaultPlaylist();
            loadSettings();
            sortChannels();
            // The loaded flag is set only after settings and sorting, just before the channel view
            // is shown.
            channelsLoaded2 = true;
            showChannelView();
        }
    }

    private class PlayerEventListener implements l0.a {
        @Override
        public void F(d0 group, k selection) {
            trackInfo = trackSelector.g();
            if (trackInfo != null) {
                // A renderer group result of 1 for video (2) or audio (1) means tracks exist but
                // none can be played on this device, so the user is told.
                if (trackInfo.h(2) == 1) {
                    showErrorMessage(R.string.error_unsupported_video);
                }
                if (trackInfo.h(1) == 1) {
                    showErrorMessage(R.string.error_unsupported_audio);
                }
            }
        }

        @Override
        public void I(boolean loading) {
            k0.j(this, loading);
        }

        @Override
        public void e(boolean playWhenReady, int state) {
            String statusText2;
            if (state == 1) { // idle
                statusText2 = "Connecting...";
            } else if (state == 2) { // buffering
                // Reaching buffering means the stream connected, so the connecting counter
                // restarts from zero.
                connectingCount = 0;
                if (infoLayout.getVisibility() == View.GONE && loadingBar2.getVisibility() == View.GONE) {
                    loadingBar2.setVisibility(View.VISIBLE);
                }
                // Buffering state reschedules the buffering task 300 ms out, so short stalls that
                // reach the ready state first never trigger it.
                mainHandler.removeCallbacks(bufferingTask);
                mainHandler.postDelayed(bufferingTask, 300L);
                statusText2 = "Connecting...";
            } else if (state == 3) { // ready
                mainHandler.removeCallbacks(bufferingTask);
                hideConnecting();
                if (loadingBar2.getVisibility() == View.VISIBLE) {
                    loadingBar2.setVisibility(View.GONE);
                }
                b0 format = player.v0();
                // Status shows the video resolution as width x height, e.g. "1920x1080", or "Live"
                // when no video format is known.
                statusText2 = format == null ? "Live" : format.o + "x" + format.p;
                // While seeking the info overlay stays up; otherwise it auto-hides after 4 s
                // unless the info panel is open.
                if (!isSeeking && infoLayout.getVisibility() == View.VISIBLE) {
                    mainHandler.removeCallbacks(hideRunnable);
                    if (infoPanel.getVisibility() != View.VISIBLE) {
                        mainHandler.postDelayed(hideRunnable, 4000L);
                    }
                }
                // Refresh-rate matching happens only when the "frameRate" setting file exists, and
                // is redone each time playback becomes ready.
                if (FileStorage.fileExists("frameRate")) {
                    displayHeight = 1;
                    matchDisplayRefreshRate();
                }
            } else if (state == 4) { // ended
                mainHandler.removeCallbacks(bufferingTask);
                // The ended state is handled like a dropped live stream: the restart flag is set
                // and the restart view is shown.
                isRestarting = true;
                showRestarting();
                statusText2 = "Ended";
            } else {
                statusText2 = "Unknown";
            }
            statusText.setText(statusText2);
        }

        @Override
        public void n(u0 timeline, Object manifest, int reason) {
        }

        @Override
        public void f(boolean shuffleModeEnabled) {
        }

        @Override
        public void g(int reason) {
            k0.h(this, reason);
        }

        @Override
        public void c(i0 params) {
        }

        @Override
        public void h(int reason) {
        }

        @Override
        public void r() {
            k0.i(this);
        }

        @Override
        public void d(int repeatMode) {
            k0.d(this, repeatMode);
        }

        @Override
        public void R(boolean isPlaying) {
            k0.a(this, isPlaying);
        }

        @Override
        public void o(ExoPlaybackException error) {
            String message = null;
            Logger.logMessage("onPlayerError " + error.b);
            if (error.b == 1) { // renderer error
                Exception cause = error.e();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderError = (MediaCodecRenderer.DecoderInitializationException) cause;
                    // When no decoder name is present, no decoder could be instantiated at all, so
                    // the message depends on why: the query failed, a secure decoder was required,
                    // or none matched the MIME type.
                    if (decoderError.d == null) {
                        if (decoderError.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            message = getString(R.string.error_querying_decoders);
                        } else if (decoderError.c) {
                            message = getString(R.string.error_no_secure_decoder, decoderError.b);
                        } else {
                            message = getString(R.string.error_no_decoder, decoderError.b);
                        }
                    } else {
                        message = getString(R.string.error_instantiating_decoder, decoderError.d);
                    }
                }
            } else if (error.b == 0 && streamUri.toString().contains("yt-fail")) { // source error
                statusText.setText("Stream failed!");
                loadingBar2.setVisibility(View.GONE);
                applyPendingChanges();
                return;
            }
            if (message != null) {
                showStatus(message);
            }
            dimmed = true;
            // A stream that fell behind its live window is rebuilt at once with a fresh player
            // rather than going through the counted, delayed retry path.
            if (isBehindLiveWindow(error)) {
                clearErrorState();
                initPlayer();
            } else if (errorCount >= 0) {
                isRestarting = true;
                scheduleRetry();
            } else {
                scheduleRetry();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logMessage("onPause " + getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled here; index 0 of the results equal to 0 means the
        // permission was granted.
        if (requestCode != 0) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == 0) {
            Logger.logMessage("Permission granted!");
            onPermissionGranted(true);
        } else {
            Logger.logMessage("Permission denied!");
            showMessage("Update cancelled!");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logMessage("onRestart " + getClass().getSimpleName());
        loadBufferSettings();
        loadLrButtonSetting();
        loadFfrwButtonSetting();
        // With no channels or only one, the app returns to the start screen instead of restoring
        // playback.
        if (channels == null || channels.length() <= 1) {
            showStartScreen();
            return;
        }
        autoPlay2 = true;
        // The restored view follows what was on screen: channel menu controls, the live layout
        // when displayMode is 1, or the channel view.
        if (chanMenuOuter.getVisibility() == View.VISIBLE) {
            showControls();
        } else if (displayMode == 1) {
            prepareLiveLayout();
            showMenu2();
        } else {
            showChannelView();
        }
        delayHandler.post(epgRefreshTask);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("onRestoreInstanceState " + getClass().getSimpleName());
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("onResume " + getClass().getSimpleName());
        FileStorage.writeFile("lastState", "fullscreen");
        hideSystemUi();
        // Playback resumes only if the player exists and is not already set to play.
        if (player != null && !player.l()) {
            player.d(true);
        }
        App.initialized = false;
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When accessibility is on and the settings layout is showing, the settings screen is
        // announced again on resume.
        if (accessibilityManager.isEnabled() && aspectLayout.getVisibility() == View.VISIBLE) {
            channelsAccessibilityView.announceForAccessibility("Settings");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("onSaveInstanceState " + getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logMessage("onStart " + getClass().getSimpleName());
        tracker.K0("Live");
        tracker.H0(new com.google.android.gms.analytics.g_2().a());
        delayHandler.post(refreshRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logMessage("onStop " + getClass().getSimpleName());
        // Pending refresh, hide and auto-switch callbacks are removed before the player is
        // released so none run against a released player.
        delayHandler.removeCallbacks(epgRefreshTask);
        delayHandler.removeCallbacks(hideInfoRunnable);
        delayHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(autoSwitchTask);
        releasePlayer();
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.logMessage("onVisibleBehindCanceled " + getClass().getSimpleName());
        // The player is paused only if it exists and is currently set to play.
        if (player != null && player.l()) {
            player.d(false);
        }
        super.onVisibleBehindCanceled();
    }

    private void clearErrorState() {
    }

    private void onPermissionGranted(Boolean granted) {
    }

    public void retryConnection() {
        // After three counted retries the connection is given up: the info layout is shown unless
        // the channel menu covers the screen, and pending changes are applied instead of
        // restarting again.
        if (errorCount >= 3) {
            hideConnecting();
            statusText.setText("Connect failed!");
            if (infoLayout.getVisibility() == View.GONE && chanMenuOuter.getVisibility() == View.GONE) {
                infoLayout.setVisibility(View.VISIBLE);
            }
            loadingBar2.setVisibility(View.GONE);
            applyPendingChanges();
            return;
        }
        // Without a prior scheduleRetry the flag stays false, so a stray call neither counts a
        // retry nor restarts the player.
        if (allowSeek) {
            errorCount++;
            Logger.logMessage("Retrying " + errorCount + "..");
            statusText.setText("Retrying " + errorCount + "..");
            if (player != null) {
                showRestarting();
            }
        }
    }

    public void scheduleRetry() {
        if (infoLayout.getVisibility() == View.GONE && loadingBar2.getVisibility() == View.GONE) {
            loadingBar2.setVisibility(View.VISIBLE);
        }
        // retryConnection only counts an attempt and restarts while this flag is set, so it must
        // be raised before the delayed task runs.
        allowSeek = true;
        delayHandler.removeCallbacks(hideInfoTask);
        // Retry delay grows with each failed attempt: errorCount 0 gives 500 ms, 1 gives 750 ms, 2
        // gives 1000 ms, so later retries wait longer.
        delayHandler.postDelayed(hideInfoTask, (errorCount + 2) * 250);
    }
}
