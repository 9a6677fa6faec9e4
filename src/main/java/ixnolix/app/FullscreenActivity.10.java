package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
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
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;

import ixnolix.app.adapter.SettingsAdapter;
import ixnolix.app.epg.LocalEpg;
import ixnolix.app.common.App;
import ixnolix.app.common.FavouritesMerger;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.Logger;

/**
 * Full-screen player screen: builds the views, loads channels and EPG in the background, and maps
 * remote, keyboard and gamepad keys to player actions. Most key handling depends on which of three
 * views has focus and on arcState.
 */
public class FullscreenActivity extends Activity {
    /**
     * Static, so the value is shared by every instance of this screen and outlives it. The key
     * handlers treat 1 as catch-up playback and 0 as live playback.
     */
    private static int arcState;
    public static String iconHiList = "";
    public static String channelFilter = "";
    /**
     * Static, so every instance of the screen uses this one object.
     */
    private static final n bandwidthMeter = new n();

    private TextView channelEndTime;
    private TextView channelEpgNow;
    private TextView channelEpgNext;
    private g_2 playerView;
    private TextView channelLeftNow;
    private j.a dataSourceFactory;
    private TextView channelLeftNext;
    private Long archiveTime;
    private t0 player;
    private ListView channelList;
    private TextClock clockView;
    private boolean dimmed;
    private TextView bufferText;
    private ListView channelListView;
    private ListView epgList;
    private String channelPos;
    private int catchUpStep;
    private LinearLayout controlsLayout;
    private EditText parentPinField;
    private ListView channelsAccessibilityView;
    private ImageView channelIcon;
    private SettingsAdapter settingsAdapter;
    private TextView statusText;
    private ListView menuList;
    private Toast toast;
    private AsyncTask loadTask;
    private com.google.android.gms.analytics.j tracker;
    private ListView channelListView2;
    private MediaSession mediaSession;
    private boolean channelsLoaded;
    private LinearLayout audioListContainer;
    private boolean groupMenuVisible;
    private ListView audioList;
    private String currentGroup;
    private FrameLayout playerContainer;
    private LinearLayout bottomBar;
    private RelativeLayout chanMenuOuter;
    private ImageView channelIcon2;
    private LinearLayout channelPanel;
    private ProgressBar loadingBar;
    private TextView groupTitleView;
    private TextView currentProgramTitle;
    private String pendingChannel;
    private ImageView groupIcon;
    private ProgressBar bufferBar;
    private TextView menuInfoNext;
    private LinearLayout bottomBar2;
    private FrameLayout overlayLayout;
    private TextView currentTimeLabel;
    private ImageView arcChanIcon;
    private View audioButton;
    private TextView menuEndTimeLabel;
    private TextView arcChanNameText;
    private View playPauseButton;
    private TextView descriptionText;
    private TextView arcDateText;
    private View extPlayerButton;
    private ScrollView infoScroll;
    private RelativeLayout infoLayout;
    private LinearLayout volumeLayout;
    private RelativeLayout aspectLayout;
    private Display display;
    private RelativeLayout controlLayout;
    private LinearLayout sideMenu;
    private TextView versionText;
    private Display.Mode[] displayModes;
    private LinearLayout infoPanel;
    private LinearLayout favLayout;
    private LinearLayout menuPanel;
    private ScrollView scrollView;
    private TextView hintText;
    private LinearLayout arcLayout;
    private Display.Mode currentMode;
    private TextView channelInfoTitleText;
    private TextView exitConfirmView;
    private LinearLayout arcPanel;
    private TextView channelInfoDescText;
    private ProgressBar volumeBar;
    private TextView aspectLabel;
    private Display.Mode currentMode2;
    private TextView channelTitleView;
    private TextView sortLabel;
    private ProgressBar progressBar;
    private LinearLayout groupToolPanel;
    private TextView channelNumberText;
    private LinearLayout arcToolPanel;
    private int errorCount;
    private LinearLayout favouriteButton;
    private LinearLayout arcInfoPanel;
    private int connectingCount;
    private TextView channelNameText;
    private LinearLayout arcTimerPanel;
    private TextView timeView;
    private TextView countdownView;
    private ArrayList<Integer> groupIndexes;
    private int channelSeconds;
    private String ffrwButtonsSetting;
    private Handler mainHandler;
    private Handler delayHandler;
    private Runnable hideRunnable;
    private Runnable groupMenuHideTask;
    private Runnable archiveRunnable;
    private Runnable hideInfoTask;
    private ArrayList<Integer> modeIds;
    private int currentModeIndex;
    private int lastChannelIndex2;
    private int lastModeIndex;
    private boolean autoPlay2;
    private int archiveSecond;
    private Runnable modeSwitchRunnable;

    /**
     * Runs fetchEpgArchive2 off the UI thread, then fills epgList and shows the archive date on
     * the UI thread.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(Void... paramVarArgs) {
            // A task that is cancelled before it starts skips the fetch. It still returns true, so
            // onPostExecute decides nothing from the result.
            if (!isCancelled()) {
                FullscreenActivity.this.fetchEpgArchive2();
            }
            return Boolean.valueOf(true);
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
            // Runs on the UI thread, so touching the list and the date view here is allowed.
            FullscreenActivity.this.populateEpgList(FullscreenActivity.this.epgList);
            FullscreenActivity.this.arcDateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the local EPG, loads and prepares the channel list in the background, then applies
     * settings and shows the channel view on the UI thread.
     */
    private class EpgLoadTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... paramVarArgs)
        {
            LocalEpg.read("epgData");
            // Posting goes through delayHandler, so the refresh task runs on that handler's thread
            // and not on this worker thread.
            FullscreenActivity.this.delayHandler.post(FullscreenActivity.this.epgRefreshTask);
            FullscreenActivity.this.loadChannelList();
            // Favourites are merged before parseChannels, so the parsed result already holds the
            // merged favourites.
            FavouritesMerger.mergeFavourites(FullscreenActivity.this.channels, FullscreenActivity.this.favorites);
            FullscreenActivity.this.parseChannels();
            return "Channels loaded";

        }

        @Override
        protected void onPostExecute(String paramString)
        {
            super.onPostExecute(paramString);
            // The order matters. A default playlist must exist before settings load, settings come
            // before sorting, and the loaded flag is set only just before the channel view is
            // shown.
            FullscreenActivity.this.ensureDefaultPlaylist();
            FullscreenActivity.this.loadSettings();
            FullscreenActivity.this.sortChannels();
            FullscreenActivity.this.channelsLoaded2 = true;
            FullscreenActivity.this.showChannelView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("onCreate " + this.getClass().getSimpleName());

        // Permits every operation on the main thread, including disk and network access, so
        // StrictMode raises no violation for them here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.fullscreen);

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        this.tracker = ((App)getApplication()).getTracker();
        // The returned instance is not kept. The call only makes sure analytics is set up for this
        // context.
        FirebaseAnalytics.getInstance(this);

        this.mediaSession = new MediaSession(this, "MEDIA_SESSION_TAG");
        this.mediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                Logger.logMessage("onMediaButtonEvent");
                KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                // Only sets the flag. The default handling in the superclass still processes the
                // button event.
                App.initialized = true;
                return super.onMediaButtonEvent(intent);
            }
        });

        playerContainer = findViewById(R.id.frameLayout);
        clockView = findViewById(R.id.fsClock);
        bufferText = findViewById(R.id.fsNumberKeyField);
        chanMenuOuter = findViewById(R.id.chanMenuOuter);
        channelPanel = findViewById(R.id.topGroupName);
        groupTitleView = findViewById(R.id.groupName);
        groupIcon = findViewById(R.id.groupIcon);

        bottomBar2 = findViewById(R.id.topArcName);
        arcChanIcon = findViewById(R.id.arcChanIcon);
        arcChanNameText = findViewById(R.id.arcChanName);
        arcDateText = findViewById(R.id.arcDate);

        channelsAccessibilityView = findViewById(R.id.settingsMenuList);
        channelList = findViewById(R.id.chanList);
        channelListView = findViewById(R.id.groupList);
        epgList = findViewById(R.id.arcList);
        menuList = findViewById(R.id.menuToolsList);

        channelListView2 = findViewById(R.id.historyList);
        audioListContainer = findViewById(R.id.audioListOuter);
        audioList = findViewById(R.id.audioList);

        arcLayout = findViewById(R.id.menuContainerBottom);
        arcPanel = findViewById(R.id.menuToolPanel);
        aspectLabel = findViewById(R.id.redDotText);
        sortLabel = findViewById(R.id.yellowDotText);
        groupToolPanel = findViewById(R.id.groupToolPanel);
        arcToolPanel = findViewById(R.id.arcToolPanel);
        arcTimerPanel = findViewById(R.id.dayDownButton);
        arcInfoPanel = findViewById(R.id.dayUpButton);
        countdownView = findViewById(R.id.timerButtonText);

        bottomBar = findViewById(R.id.chListEPGOuter);
        channelIcon2 = findViewById(R.id.menu_DescIcon);
        LinearLayout channelInfo = findViewById(R.id.menu_channelInfoTime);
        currentProgramTitle = findViewById(R.id.menu_channelInfoTitle);
        menuInfoNext = findViewById(R.id.menu_channelInfoNext);
        currentTimeLabel = findViewById(R.id.menu_Time1);
        menuEndTimeLabel = findViewById(R.id.menu_Time2);
        loadingBar = findViewById(R.id.menu_progress);
        descriptionText = findViewById(R.id.menu_channelInfoDesc);
        infoScroll = findViewById(R.id.menu_channelInfoProgress);

        menuPanel = findViewById(R.id.menuTools);
        aspectLayout = findViewById(R.id.settingsMenuOuter);
        versionText = findViewById(R.id.settingsMenuVersionText);
        // App.versionName is read here, so it must be set before this screen is created.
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
        bufferBar = findViewById(R.id.loadingSpinner);
        overlayLayout = findViewById(R.id.fsTools);
        audioButton = findViewById(R.id.fsToolsAudio);
        playPauseButton = findViewById(R.id.fsToolsPlayPause);
        extPlayerButton = findViewById(R.id.fsToolsExtPlayer);

        volumeLayout = findViewById(R.id.volumeProgress);
        sideMenu = findViewById(R.id.volume);
        volumeBar = findViewById(R.id.volProgVertical);
        favLayout = findViewById(R.id.volumeMute);

        hintText = findViewById(R.id.aspectWindow);
        exitConfirmView = findViewById(R.id.exitWindow);

        controlsLayout = findViewById(R.id.parentWindow);
        LinearLayout parentBox = findViewById(R.id.parentBox);
        parentPinField = findViewById(R.id.parentPIN);

        clearErrorState();

        // Built before the player view is looked up, and kept for later media loading.
        dataSourceFactory = buildDataSourceFactory(true);
        new Handler();
        playerView = (SimpleExoPlayerView)findViewById(R.id.player_view);
        playerView.setClickable(false);
        toast = new Toast(this);

        // Display.getSupportedModes and getMode exist only from API 23. On older releases this
        // block runs only when App.isFireTv is set.
        if (Util.SDK_INT >= 23 || App.isFireTv)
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
                            this.modeIds.add(Integer.valueOf(this.displayModes[i].getModeId()));
                        }
                    }
                }

                // indexOf gives -1 if the current mode id is not in the list. All three index
                // fields start from the same value, so the display counts as "unchanged" until one
                // of them moves.
                int modeIndex = this.modeIds.indexOf(this.display.getMode().getModeId());
                this.currentModeIndex = modeIndex;
                this.lastModeIndex = modeIndex;
                this.lastChannelIndex2 = modeIndex;
            }
            catch (IllegalStateException e)
            {
                Logger.logError(e);
            }
        }

        // The handle is kept so the load task can be referred to later.
        loadTask = new EpgLoadTask().execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy " + this.getClass().getSimpleName());
        // These stored files are removed whenever the screen is destroyed. The first-run marker,
        // channel history and parental code do not survive it.
        FileStorage.deleteFile("firstRun");
        FileStorage.deleteFile("chanHistory");
        FileStorage.deleteFile("parentCode");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // channelsLoaded marks a key as "first press, not a repeat". It is set true here and reset
        // by the tracked cases below from getRepeatCount. onKeyUp reads it so a held key does not
        // also fire its short-press action.
        channelsLoaded = true;

        // Breaking out of this block falls back to the escape handling below
        focusedKeys:
        {
            // Player keys are handled only while the player area, the info bar or the info scroll
            // view has focus. Otherwise only the exit check runs.
            if (playerContainer.isFocused() || controlLayout.isFocused() || scrollView.isFocused())
            {
                // KEYCODE_1 through KEYCODE_9 are 8 through 16, so keyCode - 7 gives the digit 1
                // to 9. Example: KEYCODE_5 (12) appends 5. KEYCODE_0 (7) is not in this range and
                // has its own case.
                if (keyCode > 7 && keyCode <= 16)
                {
                    startChannelInput();
                    appendChannelDigit(keyCode - 7);
                    return true;
                }

                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        // During catch-up playback Back shows no exit prompt, but the key is still
                        // consumed. onKeyUp then handles it.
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
                        // startTracking makes the framework call onKeyLongPress when the key is
                        // held. A repeat count above zero means the key is held, so holding Up or
                        // Down steps the volume by 5 per repeat. While the info scroll view has
                        // focus, it does not.
                        keyEvent.startTracking();
                        channelsLoaded = keyEvent.getRepeatCount() == 0;
                        if (!scrollView.isFocused() && !channelsLoaded)
                        {
                            changeVolume(5);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        keyEvent.startTracking();
                        channelsLoaded = keyEvent.getRepeatCount() == 0;
                        if (!scrollView.isFocused() && !channelsLoaded)
                        {
                            changeVolume(-5);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // In catch-up playback Left steps back 60 seconds. It then leaves the
                        // block, so the superclass also receives the key.
                        if (arcState == 1)
                        {
                            catchUpStep = 60;
                            syncPlaybackTime();
                            break focusedKeys;
                        }
                        // Outside catch-up playback Left, like Right, continues after the switch.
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
                        // Only tracked here. Whether the press was short or long decides the
                        // action in onKeyUp or onKeyLongPress.
                        keyEvent.startTracking();
                        channelsLoaded = keyEvent.getRepeatCount() == 0;
                        return true;

                    case KeyEvent.KEYCODE_F:
                        // In catch-up playback F steps forward 300 seconds. Otherwise it only
                        // cancels the pending hide of the info panel.
                        if (arcState == 1)
                        {
                            catchUpStep = 300;
                            checkLiveStatus();
                        }
                        else
                        {
                            delayHandler.removeCallbacks(hideInfoTask);
                        }
                        return true;

                    case KeyEvent.KEYCODE_M:
                    case KeyEvent.KEYCODE_MENU:
                        // The first Menu press sets the flag, writes the "menuButton" file and
                        // builds the settings adapter from the modes collected in onCreate. Later
                        // presses skip this.
                        if (!App.boolFalse)
                        {
                            App.boolFalse = Boolean.TRUE;
                            FileStorage.writeFile("menuButton", "1");
                            this.settingsAdapter = new SettingsAdapter(this.displayModes, this.modeIds);
                        }
                        // With the menu button turned off, the key leaves the block and goes to
                        // the exit check and the superclass.
                        if (!App.menuButtonEnabled)
                        {
                            break focusedKeys;
                        }
                        keyEvent.startTracking();
                        channelsLoaded = keyEvent.getRepeatCount() == 0;
                        return true;

                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_CAPTIONS:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    case 999999999:
                        showChannelList3();
                        return true;

                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        // Steps back 300 seconds, then falls through to the T case and is
                        // consumed.
                        catchUpStep = 300;
                        syncPlaybackTime();

                    case KeyEvent.KEYCODE_T:
                        return true;

                    case KeyEvent.KEYCODE_Y:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                        toggleClock();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // Any setting other than "0" turns fast forward into volume up. With "0"
                        // it seeks 300 seconds in catch-up playback. During live playback it falls
                        // through and changes the aspect ratio like Z.
                        if (!ffrwButtonsSetting.equals("0"))
                        {
                            changeVolume(5);
                            break focusedKeys;
                        }
                        if (arcState == 1)
                        {
                            catchUpStep = 300;
                            checkLiveStatus();
                            break focusedKeys;
                        }

                    case KeyEvent.KEYCODE_Z:
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        applyAspectRatio("manual");
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        catchUpStep = 300;
                        checkLiveStatus();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Any setting other than "0" turns rewind into volume down. Otherwise,
                        // during live playback without access it opens the channel list. In every
                        // other case it steps back 300 seconds.
                        if (!ffrwButtonsSetting.equals("0"))
                        {
                            changeVolume(-5);
                            break focusedKeys;
                        }
                        if (arcState != 1 && !checkAccess())
                        {
                            showChannelList3();
                            return true;
                        }
                        catchUpStep = 300;
                        syncPlaybackTime();
                        break focusedKeys;

                    case KeyEvent.KEYCODE_CHANNEL_UP:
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
                    channelsLoaded = keyEvent.getRepeatCount() == 0;
                    return true;
                }
                catchUpStep = 60;
                checkLiveStatus();
            }
        }
        // X and Escape show the exit prompt from any focus. They also reach this point when a
        // focused case breaks out of the block.
        if (keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ESCAPE)
        {
            return super.onKeyDown(keyCode, keyEvent);
        }
        showExitConfirm();
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (playerContainer.isFocused() || controlLayout.isFocused() || scrollView.isFocused() || volumeLayout.isFocused())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A long Left or Right acts only in live playback. Returning false otherwise
                    // lets the framework treat the hold as an ordinary press.
                    if (arcState == 0)
                    {
                        groupMenuVisible = false;
                        switchToLast();
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (arcState == 0)
                    {
                        groupMenuVisible = false;
                        hideOverlayPanel();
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
                    // Any showing toast is cancelled first. Then the current channel, or the
                    // archive position when arcState is 1, is handed to the external player.
                    this.toast.cancel();
                    this.statusText.setText("External player");
                    if (arcState == 0)
                    {
                        playExternal(this.channelPos);
                    }
                    else if (arcState == 1)
                    {
                        playArchive(channelPos, archiveTime);
                    }
                    return true;

                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    if (!App.menuButtonEnabled)
                    {
                        break;
                    }
                    // The hold counts as a first press again, so the matching onKeyUp handling is
                    // not suppressed.
                    this.channelsLoaded = event.getRepeatCount() == 0;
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
                        // it sets autoPlay2, hides the list and cancels the pending archive task.
                        this.autoPlay2 = true;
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

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (this.playerContainer.isFocused() || this.controlLayout.isFocused() || this.scrollView.isFocused() || this.volumeLayout.isFocused())
        {
            // Digit keys were handled in onKeyDown. Here focus only moves to the channel number
            // field, if it is visible.
            if (keyCode > 7 && keyCode <= 16)
            {
                if (bufferText.getVisibility() == View.VISIBLE)
                {
                    bufferText.requestFocus();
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
                        this.autoPlay2 = true;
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
                    // BUTTON_Y opens the menu even after a hold. The menu hides itself again after
                    // 5 seconds.
                    if (!channelsLoaded && keyCode != KeyEvent.KEYCODE_BUTTON_Y)
                    {
                        return false;
                    }
                    showMenu2();
                    this.mainHandler.postDelayed(this.hideRunnable, 5000L);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    if (!channelsLoaded)
                    {
                        return false;
                    }
                    if (arcState == 1)
                    {
                        hideOverlayPanel();
                    }
                    else if (this.groupIndexes.size() > 2)
                    {
                        this.groupMenuVisible = true;
                        showChannelPanel();
                        this.mainHandler.removeCallbacks(this.groupMenuHideTask);
                        this.mainHandler.postDelayed(this.groupMenuHideTask, 3000L);
                    }
                    else
                    {
                        switchToLast();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left or Right change channel only in live playback and when none of the
                    // three lists has focus. Otherwise the key goes back to the framework so the
                    // list can handle it.
                    if (arcState == 0 && !this.channelList.isFocused() && !this.channelListView.isFocused() && !this.epgList.isFocused())
                    {
                        if (channelsLoaded)
                        {
                            shiftChannel(-1);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (arcState == 0 && !this.channelList.isFocused() && !this.channelListView.isFocused() && !this.epgList.isFocused())
                    {
                        if (channelsLoaded)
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
                    if (channelsLoaded)
                    {
                        reloadChannels();
                    }
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (channelsLoaded)
                    {
                        if (arcState == 0)
                        {
                            // In live playback, pausing first starts time shift if access allows,
                            // and pauses in either case.
                            if (checkAccess())
                            {
                                startTimeShift();
                            }
                            pausePlayback();
                        }
                        else if (arcState == 1)
                        {
                            pausePlayback2();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    hideOverlayPanel();
                    return true;

                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    showSettings();
                    return true;

                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    // With the menu button turned off, the key falls to the superclass.
                    if (!App.menuButtonEnabled)
                    {
                        break;
                    }
                    if (channelsLoaded)
                    {
                        hideOverlayPanel();
                    }
                    return true;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (channelsLoaded)
                    {
                        // A local copy is used, so the null check and the calls act on the same
                        // player object.
                        t0 currentPlayer = this.player;
                        if (currentPlayer != null)
                        {
                            if (arcState == 0)
                            {
                                // Playback resumes only if l() returns false on the live player.
                                // In catch-up playback resumePlayback2 is always called.
                                if (!currentPlayer.l())
                                {
                                    resumePlayback();
                                }
                            }
                            else if (arcState == 1)
                            {
                                resumePlayback2();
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
                        this.autoPlay2 = true;
                        hideList();
                        this.delayHandler.removeCallbacks(this.archiveRunnable);
                    }
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                    if (this.channelsLoaded)
                    {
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
                            togglePlayPause();
                        }
                    }
                    return true;

                case KeyEvent.KEYCODE_DEL:
                    showExitConfirm();
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
