package ixnolix.app;

import android.app.Activity;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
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
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.a1.f_2;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.adapter.EpgAdapter;
import ixnolix.app.adapter.GroupAdapter;
import ixnolix.app.adapter.MenuToolsAdapter;
import ixnolix.app.adapter.SettingsAdapter;
import ixnolix.app.common.Channel;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.epg.LocalEpg;

/**
 * Fullscreen player screen: loads channels and EPG in the background, then drives playback, the
 * info bar, the group and channel menus and archive (catch-up) mode from remote key events.
 */
public class FullscreenActivity extends Activity {

    /**
     * Parallel arrays, so uris[i] pairs with names[i] and both must keep the same length.
     */
    public class SourceGroup {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Builds the menu list off the UI thread and only touches views in onPostExecute, which runs
     * on the main thread.
     */
    private class ListLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // A cancelled task skips the build but still returns TRUE.
            if (!isCancelled()) {
                prepareMenuList();
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The refresh runs even when the build was skipped, so it shows whatever menu data is
            // already there.
            refreshList(menuListView);
            listHintText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {}
    }

    /**
     * Startup loader that reads the local EPG, loads and merges channels with favourites, then
     * finishes UI setup on the main thread.
     */
    private class EpgLoadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... voids) {
            LocalEpg.read("epgData");

            // This starts the once-a-minute EPG refresh loop; epgRefreshTask posts itself again
            // every 60000 ms.
            delayHandler.post(epgRefreshTask);

            loadChannelList();

            // Favourites are merged before parseChannels so the parsed channel data already
            // includes them.
            FavouritesMerger.mergeFavourites(channels, favorites);

            parseChannels();

            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Settings and sorting run only after a default playlist is ensured, and
            // channelsLoaded is set before showChannelView so that view sees the finished list.
            ensureDefaultPlaylist();
            loadSettings();
            sortChannels();
            channelsLoaded = true;
            showChannelView();
        }

        @Override
        protected void onPreExecute() {}
    }

    /**
     * Archive playback state read by syncPlaybackTime: 0 starts catch-up from the live point and 1
     * steps back within archive playback. It is static, so every instance of this activity shares
     * it.
     */
    private static int arcState;
    /**
     * These statics are shared across activity instances and outlive any single one.
     */
    public static JSONArray sharedPlaylist = new JSONArray();
    public static String selectedChannel = null;
    public static String cachedEpgKey = null;
    public static String epgUrl = "";
    public static String sharedValue = "";
    public static String sharedLabel = "";
    public static String sharedExtra = "";
    private static final n bandwidthMeter = new n();
    private TextView epgNowText;
    private int epgStartMinute;
    private TextView epgNextText;
    private JSONObject settingsJson;
    private TextView epgNowTimeText;
    private int listTop;
    private String playlistName;
    private g_2 playerView;
    private TextView epgNextTimeText;
    private Long archiveDay;
    private j.a dataSourceFactory;
    private TextView channelNumberText;
    private int selectedGroup;
    private Long archiveTime;
    private t0 player;
    private TextView programTitleText;
    private Long lastUtc;
    private d_2 trackSelector;
    private TextView programTimeText;
    private Uri streamUri;
    private int currentChannelNumber;
    private String epgSource;
    private d_2.f_2 trackSelection;
    private TextView nextProgramText;
    private ListView channelListView;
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
    private TextView channelNameText;
    private ListView menuListView;
    private String logoUrl;
    private int bufferMaxMs;
    private int videoWidth;
    private TextView channelGroupText;
    private EpgAdapter epgAdapter;
    private String channelPos;
    private int catchUpStep;
    private int videoHeight;
    private LinearLayout searchPanel;
    private EpgAdapter categoryAdapter;
    private String logoUrlAlt;
    private int displayWidth;
    private EditText searchField;
    private ListView audioTrackListView;
    private String archiveUrl;
    private int displayHeight;
    private ImageView channelLogo;
    private MenuToolsAdapter toolsAdapter;
    private String epgUrlCache;
    private f_2.a trackInfo;
    private TextView bufferingText;
    private ListView toolsListView;
    private String playlistUrl;
    private Toast toast;
    private d0 mediaSource;
    private AsyncTask epgTask;
    private SettingsAdapter settingsAdapter;
    private String epgUrlValue;
    private com.google.android.gms.analytics.j tracker;
    private d0 backupSource;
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
    private String lastSelectedKey;
    private String programEnd;
    private String appName;
    private String channelKey;
    private String archiveStart;
    private String language;
    private String archiveEnd;
    private String userAgent;
    private boolean isSeeking;
    private String aspectSetting;
    private String deviceName;
    private String bufferSetting;
    private FrameLayout playerContainer;
    private LinearLayout infoBarPanel;
    private String decoderSetting;
    private RelativeLayout mainLayout;
    private ImageView infoLogo;
    private String audioSetting;
    private LinearLayout channelPanel;
    private int errorCount;
    private ProgressBar infoProgress;
    private String archivePos;
    private TextView groupTitleView;
    private TextView infoEpgNowText;
    private String subtitleSetting;
    private ImageView groupIcon;
    private ProgressBar loadingBar;
    private TextView infoEpgNextText;
    private String timeFormat;
    private LinearLayout epgPanel;
    private FrameLayout messageFrame;
    private TextView infoTimeText;
    private String dateFormat;
    private ImageView epgLogo;
    private View topDivider;
    private TextView infoDescriptionText;
    private String recentName;
    private TextView epgTitleText;
    private View middleDivider;
    private TextView infoDurationText;
    private boolean epgLoaded;
    private TextView listHintText;
    private View bottomDivider;
    private ScrollView infoScroll;
    private RelativeLayout channelMenuLayout;
    private LinearLayout overlayPanel;
    private RelativeLayout infoLayout;
    private Display display;
    private RelativeLayout groupMenuLayout;
    private LinearLayout arcPanel;
    private TextView arcTitleText;
    private JSONObject epgCache;
    private Display.Mode[] displayModes;
    private LinearLayout epgListPanel;
    private LinearLayout arcToolPanel;
    private LinearLayout toolsPanel;
    private ScrollView epgScroll;
    private TextView messageText;
    private LinearLayout aspectPanel;
    private String epgDate;
    private Display.Mode currentMode;
    private TextView epgDescriptionText;
    private TextView channelInputText;
    private LinearLayout channelHeaderPanel;
    private Integer epgElapsed;
    private TextView epgDateText;
    private ProgressBar arcProgress;
    private TextView aspectLabel;
    private Display.Mode defaultMode;
    private TextView epgTimeText;
    private JSONArray channels;
    private TextView sortLabel;
    private ProgressBar epgProgress;
    private JSONObject channelJson;
    private LinearLayout groupPanel;
    private TextView epgDurationText;
    private JSONArray groups;
    private LinearLayout volumePanel;
    private int modeWidth;
    private LinearLayout epgInfoPanel;
    private LinearLayout favouritePanel;
    private int modeHeight;
    private TextView arcChannelText;
    private LinearLayout exitPanel;
    private TextView arcDateText;
    private JSONObject currentChannelInfo;
    private TextView exitConfirmView;
    private AsyncTask infobarTask = new InfobarTask("infobar");
    private AsyncTask refreshTask = new RefreshTask();
    private AsyncTask listLoadTask = new ListLoadTask();
    private AsyncTask updateTask = new UpdateTask();
    private boolean playerStarted = false;
    private boolean channelsLoaded = false;
    private boolean groupMenuVisible = false;
    private boolean epgVisible = false;
    private boolean fullInfoVisible = false;
    private boolean numberInputActive = false;
    private boolean exitPending = false;
    private boolean isRestarting = false;
    private boolean settingsOpen = false;
    private JSONArray favorites = new JSONArray();
    private JSONObject timers = new JSONObject();
    private JSONObject accessRules = new JSONObject();
    private boolean autoPlay;
    private boolean isFavourite;
    private boolean groupChanged;
    private boolean dimmed;
    private ArrayList<Integer> groupIndexes;
    private HashMap<Integer, String> channelNames;
    private JSONObject channelStates;
    private ArrayList<Channel> channelItems;
    private ArrayList<Channel> filteredItems;
    private int selectedChannelIndex;
    private int lastChannelIndex;
    private int aspectMode;
    private int rowsPerPage;
    private int channelIndex;
    private int enteredChannelNumber;
    private int previousChannel;
    private int epgPosition;
    private int epgRows;
    private boolean hasAccess;
    private int currentGroup;
    private int groupPosition;
    private int channelPosition;
    private int volume;
    private int displayScale;
    private String parentCode;
    private String passwordInput;
    private int audioTrackIndex;
    private int archiveResetValue;
    private int refreshIntervalMs;
    private boolean isLive;
    private Handler mainHandler;
    private Handler delayHandler;
    private Runnable playChannelTask;
    private Runnable programMarqueeTask;
    private Runnable nextProgramMarqueeTask;
    private Runnable channelNameMarqueeTask;
    private Runnable hideInfoTask;
    private Runnable hideOverlayTask;
    private Runnable clearFocusTask;
    private Runnable hideMessageTask;
    private Runnable hideChannelInputTask;
    private Runnable channelInputTask;
    private Runnable bufferingTask;
    private Runnable epgRefreshTask;
    private Runnable epgUpdateTask;
    private Runnable archiveRunnable;
    private Runnable elapsedTask;
    private Runnable displayModeTask;
    private Runnable clockTask;
    private Runnable showChannelViewTask;
    private Runnable idleTask;
    private ArrayList<Integer> modeIds;
    private int lastModeIndex;
    private int currentModeIndex;
    private int preferredModeIndex;
    private boolean autoFrameRate;
    private int retryCount;
    private boolean firstStart;
    private Runnable autoHideTask;
    private boolean pipMode;
    private String keepContentValue;
    private String backupUrl;

    /**
     * Default values for the UI state. The runnables are created here and posted later to
     * mainHandler or delayHandler.
     */
    public FullscreenActivity() {
        // These lists are built and then dropped, so they have no effect.
        new ArrayList<>(Collections.singletonList(new JSONArray()));
        new ArrayList<>(Collections.singletonList(new JSONObject()));
        new ArrayList<>(Collections.singletonList(new JSONArray()));
        autoPlay = false;
        isFavourite = false;
        groupChanged = false;
        dimmed = false;
        groupIndexes = new ArrayList<>();
        channelNames = new LinkedHashMap<>();
        channelStates = new JSONObject();
        new ArrayList<>();
        channelItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        selectedChannelIndex = -1;
        lastChannelIndex = -1;
        aspectMode = 1;
        rowsPerPage = 15;
        channelIndex = 1;
        enteredChannelNumber = 1;
        previousChannel = 0;
        epgPosition = 0;
        epgRows = 15;
        hasAccess = false;
        currentGroup = 0;
        groupPosition = 0;
        channelPosition = 0;
        volume = 100;
        displayScale = 1;
        parentCode = "0";
        passwordInput = "0";
        audioTrackIndex = -1;
        archiveResetValue = 0;
        refreshIntervalMs = 1000;
        isLive = false;
        // Both handlers are created during construction, so they use the thread that builds the
        // activity.
        mainHandler = new Handler();
        delayHandler = new Handler();
        playChannelTask = new Runnable() {
            @Override
            public void run() {
                playChannel(currentChannelNumber);
            }
        };
        programMarqueeTask = new Runnable() {
            @Override
            public void run() {
                programTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 makes the marquee scroll forever.
                programTitleText.setMarqueeRepeatLimit(-1);
            }
        };
        nextProgramMarqueeTask = new Runnable() {
            @Override
            public void run() {
                nextProgramText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                nextProgramText.setMarqueeRepeatLimit(-1);
            }
        };
        channelNameMarqueeTask = new Runnable() {
            @Override
            public void run() {
                channelNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                channelNameText.setMarqueeRepeatLimit(-1);
            }
        };
        hideInfoTask = new Runnable() {
            @Override
            public void run() {
                hideInfoBar();
            }
        };
        hideOverlayTask = new Runnable() {
            @Override
            public void run() {
                overlayPanel.setVisibility(View.GONE);
            }
        };
        clearFocusTask = new Runnable() {
            @Override
            public void run() {
                overlayPanel.clearFocus();
            }
        };
        hideMessageTask = new Runnable() {
            @Override
            public void run() {
                messageText.setVisibility(View.GONE);
                if (messageFrame.getVisibility() == View.VISIBLE) {
                    messageFrame.setVisibility(View.GONE);
                }
            }
        };
        hideChannelInputTask = new Runnable() {
            @Override
            public void run() {
                numberInputActive = false;
                channelInputText.setVisibility(View.GONE);
            }
        };
        // switches to the channel number typed on the remote
        channelInputTask = new Runnable() {
            @Override
            public void run() {
                clearChannelInput();
                switchChannel(enteredChannelNumber);
            }
        };
        bufferingTask = new Runnable() {
            @Override
            public void run() {
                bufferingText.setText("Buffering...");
            }
        };
        // Reposts itself, so once started it runs every minute until its callbacks are removed.
        epgRefreshTask = new Runnable() {
            @Override
            public void run() {
                LocalEpg.refresh();
                delayHandler.postDelayed(this, 60000L);
            }
        };
        epgUpdateTask = new Runnable() {
            @Override
            public void run() {
                updateEpg();
                delayHandler.postDelayed(this, 60000L);
            }
        };
        // Reposts itself every refreshIntervalMs, which is 1000 by default, to advance the archive
        // position.
        archiveRunnable = new Runnable() {
            @Override
            public void run() {
                tickElapsed();
                delayHandler.postDelayed(this, refreshIntervalMs);
            }
        };
        elapsedTask = new Runnable() {
            @Override
            public void run() {
                seekArchive();
            }
        };
        displayModeTask = new Runnable() {
            @Override
            public void run() {
                applyDisplayMode();
            }
        };
        // Reposts itself, so the clock updates every second.
        clockTask = new Runnable() {
            @Override
            public void run() {
                updateClock();
                delayHandler.postDelayed(this, 1000L);
            }
        };
        showChannelViewTask = new Runnable() {
            @Override
            public void run() {
                showChannelView();
            }
        };
        idleTask = new Runnable() {
            @Override
            public void run() {
                checkIdle();
            }
        };
        modeIds = new ArrayList<>();
        lastModeIndex = 0;
        currentModeIndex = 0;
        preferredModeIndex = -1;
        autoFrameRate = true;
        retryCount = 0;
        firstStart = true;
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        pipMode = false;
        keepContentValue = "0";
        backupUrl = "";
    }

    /**
     * Counts archive seconds. The counter still advances while live, but the URL is rebuilt only
     * for non-live playback.
     */
    private void tickElapsed() {
        archiveResetValue++;

        if (isLive) return;

        buildArchiveUrl();
    }

    /**
     * Moves the selection by delta rows and clamps it to the list bounds. In the middle of the
     * list the chosen row sits about halfway down, e.g. height 600 with 15 rows per page gives
     * 600/15*7 = 280 px from the top.
     */
    private void scrollListBy(ListView list, int delta) {
        int currentPosition = list.getSelectedItemPosition();
        // An adapter with 0 items makes getCount()-1 equal -1 here.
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
     * In state 0 this opens catch-up at the current programme, offset by the elapsed time. In
     * state 1 it rewinds by catchUpStep seconds.
     */
    private void syncPlaybackTime() {
        if (arcState == 0 && checkAccess()) {

            // The time is in epoch seconds, so it can be compared with the programme's start1
            // value.
            lastUtc = System.currentTimeMillis() / 1000L;

            // This round trip through a string gives an independent copy of the channel entry.
            // optJSONObject returns null for an out-of-range channelIndex, and calling toString on
            // it would then throw.
            channelJson = HttpJsonUtil.parseJsonObject(channels.optJSONObject(channelIndex).toString());

            archivePos = channelPos;
            archiveTime = (long) currentChannelInfo.optInt("start1");

            // The offset is the seconds since the programme started, minus one step. For example,
            // now=1000, start=400 and step=60 give 540. A negative result is clamped to 0.
            archiveResetValue = (int) (lastUtc - archiveTime - catchUpStep);
            if (archiveResetValue < 0) {
                archiveResetValue = 0;
            }

            startArcPlayback(archiveResetValue);

        } else if (arcState == 1) {

            archiveResetValue -= catchUpStep;

            if (archiveResetValue < 0) {
                archiveResetValue = 0;
                // When clamped, playback restarts at the programme start instead of going before
                // it.
                archiveDay = archiveTime;
            } else {
                archiveDay = archiveDay + archiveResetValue - 1L;
            }

            // Removing the callbacks first stops repeated key presses from stacking up multiple
            // pending seeks or ticks. Only the last one fires, 1 s later.
            mainHandler.removeCallbacks(elapsedTask);
            mainHandler.postDelayed(elapsedTask, 1000L);

            delayHandler.removeCallbacks(archiveRunnable);
            delayHandler.postDelayed(archiveRunnable, 1000L);

            showArchiveBar();

        }
    }

    /**
     * Swaps the channel panel for the group list and wires remote keys. It does nothing if groups
     * is still null, before channels have loaded.
     */
    private void showGroupList() {
        if (groups == null) {
            return;
        }
        channelPanel.setVisibility(View.GONE);
        channelListView.setVisibility(View.GONE);
        channelHeaderPanel.setVisibility(View.GONE);
        groupPanel.setVisibility(View.VISIBLE);
        groupListView.setVisibility(View.VISIBLE);
        groupAdapter = new GroupAdapter(this, groups, selectedGroup);
        groupListView.setAdapter(groupAdapter);
        // The scrollbar and right padding appear only when the groups do not fit on one page.
        if (groupListView.getCount() <= rowsPerPage) {
            groupListView.setPadding(0, 0, 0, 0);
            groupListView.setScrollBarSize(0);
        } else {
            float density = getResources().getDisplayMetrics().density;
            groupListView.setPadding(0, 0, 12, 0);
            groupListView.setScrollBarSize(8);
        }
        // With accessibility on, the selected row goes to the top. Otherwise it is centred like in
        // scrollListBy. groupPosition is 1-based, hence the -1.
        if (accessibilityManager.isEnabled()) {
            groupListView.setSelectionFromTop(groupPosition - 1, 0);
        } else {
            groupListView.setSelectionFromTop(groupPosition - 1,
                    groupListView.getHeight() / rowsPerPage * (rowsPerPage / 2));
        }
        groupListView.requestFocus();
        groupListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Arrow, centre, enter, volume and similar keys fall through to default list
                // handling, except at the ends where up and down wrap.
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
                        // wrap around at the ends of the list, other keys get the default handling
                        if (keyCode == 19 && isFirstItem(groupListView)
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollToEnd(groupListView);
                        } else if (keyCode == 20 && isLastItem(groupListView)
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            scrollListToTop(groupListView);
                        } else {
                            return false;
                        }
                        break;
                    default:
                        break;
                }

                // Actions fire on key release, so one press triggers once. Every unlisted key is
                // consumed.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 49:
                        case 53:
                        case 62:
                        case 85:
                        case 100:
                        case 185:
                        case 999999999:
                            // Position 0 shows channels without a group filter, while real groups
                            // are passed as list position +1.
                            showGroupChannels(channelListView, channelAdapter, 0);
                            closeGroupList();
                            return true;
                        case 96:
                        case 106:
                        case 107:
                            showGroupChannels(channelListView, channelAdapter,
                                    groupListView.getSelectedItemPosition() + 1);
                            closeGroupList();
                            return true;
                        case 4:
                        case 30:
                        case 40:
                        case 67:
                        case 97:
                        case 99:
                        case 186:
                            closeGroupList();
                            return true;
                        default:
                            return true;
                    }
                }

                // On key down, left and right page by one screen, and the skip keys jump to the
                // last or first group.
                switch (keyCode) {
                    case 21:
                        scrollListBy(groupListView, rowsPerPage * -1);
                        return true;
                    case 22:
                        scrollListBy(groupListView, rowsPerPage);
                        return true;
                    case 34:
                    case 87:
                    case 90:
                        groupListView.setSelection(groupListView.getAdapter().getCount() - 1);
                        return true;
                    case 51:
                    case 88:
                    case 89:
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
                // The +1 matches the group numbering used by the key handler, where 0 means no
                // group.
                showGroupChannels(channelListView, channelAdapter, position + 1);
                closeGroupList();
            }
        });
    }
}
