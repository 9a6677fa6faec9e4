package ixnolix.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.j;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.adapter.EpgAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.AppLog;
import ixnolix.app.common.HttpJsonUtil;

public class FullscreenActivity extends Activity {

    private static int arcState;
    public static JSONArray accessRules = new JSONArray();
    public static String extraText = "", channelFilter = "", iconHiList = "";

    private AccessibilityManager accessibilityManager;
    private ArrayList<Integer> modeIds;
    private AsyncTask asyncTask;
    private boolean arcLoaded = false, channelsLoaded, externalPlayer, groupMenuVisible, hasAccess;
    private j.a dataSourceFactory;
    private g_2 playerView;
    private Display.Mode currentMode, currentMode2;
    private FrameLayout rootLayout;
    private ImageView channelIcon, arcChanIcon;
    private int archiveDuration, archiveMode, archiveResetValue, bufferCount, bufferSeconds, lastChannelIndex, rowsPerPage, volume;
    private int currentModeIndex, seekPosition;
    private Integer selectedIndex;
    private JSONArray channels;
    private JSONObject epgData, channelJson, channelInfo, timers;
    private LinearLayout bottomBar2, channelPanel, groupToolPanel, volumeLayout;
    private LinearLayout arcInfoPanel, arcLayout, arcPanel, arcTimerPanel, arcToolPanel, favouriteButton;
    private ListView channelList, channelListView, epgList;
    private RelativeLayout chanMenuOuter, infoLayout;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private String appName, archiveArc, archiveId, archiveLogo, archiveLogoSmall, archivePos, archiveUrl, backupUrl, categoryName, epgChannel, logoUrl, logoUrl2, pendingChannel;
    private String channelName, channelNumber, channelPos, channelTitle, channelUrl, channelUrl2;
    private String currentGroup, lastChannelName;
    private TextView arcChanNameText, arcEpgView, channelEndTime, channelEpgNext, channelEpgNow, channelInfoDescText, channelInfoTitleText, channelLeftNext, channelLeftNow, channelNameText, channelNumberText, channelTitleView, focusedEpgView, infoText, timeView, clockView2, statusText;
    private Toast toast;
    private View arcTimerView, focusedTimerView;
    private Runnable archiveRunnable, hideRunnable, ellipsizeRunnable, refreshRunnable;
    private Handler mainHandler;
    private Long archiveDay, archiveTime;
    private EpgAdapter epgAdapter;

    private void showCurrentProgram() {
        scrollView.scrollTo(0, 0);
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        JSONObject epg = this.epgData;
        if (epg == null || epg.length() == 0) {
            clearInfoPanel();
            return;
        }
        // Walks the parallel "epg", "start", "stop" and "desc" arrays by one shared index, so they
        // must be the same length and in step; only the entry whose start equals archiveTime is
        // shown, and if none matches the panel keeps its previous text.
        for (int i = 0; i < this.epgData.optJSONArray("epg").length(); i++) {
            // Long.parseLong throws NumberFormatException when a "start" entry is missing or not
            // numeric, because optString then returns an empty string, so every start must be a
            // plain integer of epoch seconds.
            if (this.archiveTime.longValue() == Long.parseLong(this.epgData.optJSONArray("start").optString(i))) {
                this.channelUrl = this.epgData.optJSONArray("epg").optString(i);

                // desc maybe null

                try {
                    // A JSONArray optString does not return null for a missing index, so an absent
                    // description gives empty text and the panel hides it, while the catch only
                    // covers a missing "desc" array.
                    this.lastChannelName = this.epgData.optJSONArray("desc").optString(i).replaceAll("<br />", "\n");
                } catch (NullPointerException e) {
                    this.lastChannelName = "";
                }

                int start = this.epgData.optJSONArray("start").optInt(i);
                this.lastChannelIndex = start;
                this.bufferSeconds = this.epgData.optJSONArray("stop").optInt(i);
                // Programme length in whole minutes, truncated: start 1000 and stop 4630 give 3630
                // seconds, which is 60 minutes.
                this.archiveDuration = (this.bufferSeconds - this.lastChannelIndex) / 60;
                // Minutes still left after archiveResetValue seconds, rounded up: a 60 minute
                // programme with archiveResetValue 1830 gives ceil(1770 / 60.0) = 30.
                this.archiveMode = (int) Math.ceil((this.archiveDuration * 60 - this.archiveResetValue) / 60.0);
                // A negative value means archiveResetValue has passed the end of the programme,
                // and the progress bar is then left as it was.
                if (this.archiveMode >= 0) {
                    this.progressBar.setVisibility(View.VISIBLE);
                    int duration = this.archiveDuration;
                    // Percent already played, floored: 60 minutes with 30 left gives 50; a
                    // programme under one minute makes duration 0 and the division yields NaN,
                    // which the int cast turns into 0.
                    this.progressBar.setProgress((int) Math.floor((double) (100.0f * (((float) (duration - this.archiveMode)) / ((float) duration)))));
                }
                // start and stop are epoch seconds, so they are widened to long before the
                // multiply by 1000; an int multiply would overflow.
                Date date = new Date(((long) start) * 1000);
                Date date2 = new Date(((long) this.bufferSeconds) * 1000);
                // The times are formatted in the device default time zone.
                this.timeView.setText(new SimpleDateFormat("HH:mm").format(date) + " - " + new SimpleDateFormat("HH:mm").format(date2));
                this.channelEpgNow.setText(this.channelUrl);
                this.channelInfoTitleText.setText(this.channelUrl);

                if (!lastChannelName.isEmpty()) {
                    channelInfoDescText.setText(this.lastChannelName);
                    channelInfoDescText.setVisibility(View.VISIBLE);
                } else {
                    channelInfoDescText.setText("");
                    channelInfoDescText.setVisibility(View.GONE);
                }

                // Shown as the remaining minutes prefixed by "+", even when the count is negative.
                this.channelLeftNow.setText("+" + Integer.toString(this.archiveMode));
                this.channelEndTime.setText("");
                this.channelEpgNext.setText("");
                this.channelLeftNext.setText("");
                return;
            }
        }
    }

    /**
     * Moves the selection by i rows while keeping the selected row at a steady place on screen;
     * rowsPerPage must not be zero, since it divides the list height.
     */
    private void moveSelection(ListView listView, int i) {
        if (listView.getSelectedItemPosition() + i >= listView.getAdapter().getCount()) {
            // Past the end the position is clamped by the ListView, and the timer button label
            // then follows the timer mark of the row that ends up selected.
            listView.setSelection(listView.getAdapter().getCount() + 1);
            // getSelectedView can be null here when nothing is laid out, which would throw.
            if (listView.getSelectedView().findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
                clockView2.setText(getText(R.string.stop_timer));
            } else {
                clockView2.setText(getText(R.string.set_timer));
            }
        } else if (listView.getSelectedItemPosition() + i < 0) {
            listView.setSelection(0);
        } else if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > this.rowsPerPage - 2) {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + i, listView.getHeight() - (listView.getHeight() / this.rowsPerPage));
        } else {
            // Otherwise the target row is placed one row below the current one: a 600 pixel list
            // with 6 rows and the selection 2 rows down puts it at 100 * 3 = 300.
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + i, (listView.getHeight() / this.rowsPerPage) * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    private void showChannelList2() {
        channelListView.setVisibility(View.GONE);
        channelPanel.setVisibility(View.VISIBLE);
        groupToolPanel.setVisibility(View.GONE);
        arcPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    private void updateChannelInfo() {
        // A non-empty categoryName takes the place of the channel position and also shows the
        // favourite button.
        if (!this.categoryName.isEmpty()) {
            this.channelNumberText.setText(this.categoryName);
            this.favouriteButton.setVisibility(View.VISIBLE);
        } else {
            this.channelNumberText.setText(this.channelPos);
            this.favouriteButton.setVisibility(View.GONE);
        }
        this.channelNameText.setText(this.channelName);
        // Uses the playlist logo when there is one, otherwise an icon fetched by channel number.
        if (this.logoUrl != null && !this.logoUrl.isEmpty()) {
            RequestCreator request = Picasso.get().load(this.logoUrl);
            request.g();
            request.into(this.channelIcon);
        } else {
            RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons/" + this.channelNumber + ".png");
            request.g();
            request.into(this.channelIcon);
        }
        this.channelTitleView.setText(this.channelTitle + " - " + this.channelUrl2);
    }

    /**
     * Opens the EPG list for the current channel. Channels numbered "ext", "avi" or "live" get no
     * EPG, and nothing at all happens for them.
     */
    private void loadEpgView() {
        this.focusedEpgView = null;
        this.focusedTimerView = null;
        this.toast.cancel();
        if (!channelNumber.equals("ext")) {
            if (!channelNumber.equals("avi")) {
                if (!channelNumber.equals("live")) {
                    // Taken before the adapter is built so the list is positioned on the programme
                    // airing now.
                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                    // Resets the day offset to today; updateRefreshTime and the next-day key both
                    // read it.
                    this.bufferCount = 0;
                    this.mainHandler.removeCallbacks(this.hideRunnable);
                    this.infoLayout.setVisibility(View.GONE);
                    if (this.volume > 0) {
                        this.volumeLayout.setVisibility(View.GONE);
                    }
                    // When no archive is playing, the EPG channel is taken from the current
                    // channel, so later playback and timers use pendingChannel, archivePos and
                    // archiveArc rather than the live fields.
                    if (!this.arcLoaded) {
                        this.pendingChannel = this.channelUrl2;
                        this.archivePos = this.channelPos;
                        this.epgChannel = this.channelNumber;
                        this.archiveLogo = this.logoUrl;
                        this.archiveLogoSmall = this.logoUrl2;
                        this.archiveArc = this.archiveId;
                        this.chanMenuOuter.setVisibility(View.VISIBLE);
                    }
                    this.channelPanel.setVisibility(View.GONE);
                    this.bottomBar2.setVisibility(View.VISIBLE);
                    // The icon lists hold channel numbers in quotes, so the quotes stop "1" from
                    // matching inside "12". The high resolution list is tried first, then the
                    // small list, then the playlist logos.
                    if (iconHiList.contains("\"" + this.channelNumber + "\"") && !this.channelNumber.equals("ext")) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons_hi/small_hi/" + this.channelNumber + ".png");
                        request.g();
                        request.into(this.arcChanIcon);
                    } else if (channelFilter.contains("\"" + this.channelNumber + "\"") && !this.channelNumber.equals("ext")) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load("https://img.tvapp.example/icons/small/" + this.channelNumber + ".png");
                        request.g();
                        request.into(this.arcChanIcon);
                    } else if (this.archiveLogoSmall != null && !this.archiveLogoSmall.isEmpty()) {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load(this.archiveLogoSmall);
                        request.c(R.drawable.ch_tvg_logo);
                        request.g();
                        request.into(this.arcChanIcon);
                    } else if (this.archiveLogo == null || this.archiveLogo.isEmpty()) {
                        this.arcChanIcon.setVisibility(View.GONE);
                    } else {
                        this.arcChanIcon.setVisibility(View.VISIBLE);
                        RequestCreator request = Picasso.get().load(this.archiveLogo);
                        request.c(R.drawable.ch_tvg_logo);
                        request.g();
                        request.into(this.arcChanIcon);
                    }
                    this.arcChanNameText.setText(this.channelName + " EPG");
                    this.channelList.setVisibility(View.GONE);
                    this.epgList.setVisibility(View.VISIBLE);
                    // Strings are compared by reference here, so the saved archive time is kept
                    // only when both fields hold the very same String object and arcState is 1;
                    // otherwise the list opens at the current time.
                    if (!(arcState == 1 && this.archivePos == this.channelPos)) {
                        this.archiveTime = 0L;
                    }
                    this.epgAdapter = new EpgAdapter(this, this.channelInfo, accessRules, this.channelNumber, this.pendingChannel, true, this.archivePos, this.timers, this.archiveArc, this.archiveTime);
                    this.epgList.setAdapter(this.epgAdapter);
                    // When all rows fit on one page, the scroll bar and its right padding are
                    // removed.
                    if (this.epgList.getCount() <= this.rowsPerPage) {
                        this.epgList.setPadding(0, 0, 0, 0);
                        this.epgList.setScrollBarSize(0);
                    } else {
                        float density = getResources().getDisplayMetrics().density;
                        this.epgList.setPadding(0, 0, 12, 0);
                        this.epgList.setScrollBarSize(8);
                    }
                    // A non-empty archiveId always grants archive access; otherwise the "arc" flag
                    // of the first EPG item decides. An empty list makes getItem(0) throw, and a
                    // null item or null archiveId ends in the NullPointerException catch with
                    // access denied.
                    try {
                        String firstItem = this.epgList.getAdapter().getItem(0).toString();
                        if (!this.archiveId.isEmpty()) {
                            this.hasAccess = true;
                        } else {
                            this.hasAccess = HttpJsonUtil.parseJsonObject(firstItem).optBoolean("arc");
                        }
                    } catch (NullPointerException e) {
                        AppLog.logError(e);
                        this.hasAccess = false;
                    }
                    if (this.hasAccess) {
                        this.arcLayout.setVisibility(View.VISIBLE);
                        this.arcPanel.setVisibility(View.GONE);
                        this.arcTimerPanel.setVisibility(View.VISIBLE);
                        this.arcInfoPanel.setVisibility(View.VISIBLE);
                    } else {
                        this.arcTimerPanel.setVisibility(View.GONE);
                        this.arcInfoPanel.setVisibility(View.GONE);
                        this.arcPanel.setVisibility(View.GONE);
                    }
                    this.arcToolPanel.setVisibility(View.VISIBLE);
                    // With accessibility on, the current programme goes to the top; otherwise it
                    // is centred. For example, 600 pixels and 6 rows gives 100 * 3 = 300, and the
                    // integer division means an odd rowsPerPage rounds the middle row down.
                    if (this.accessibilityManager.isEnabled()) {
                        this.epgList.setSelectionFromTop(findCurrentPosition(this.epgAdapter, currentTimeMillis), 0);
                    } else {
                        this.epgList.setSelectionFromTop(findCurrentPosition(this.epgAdapter, currentTimeMillis), this.epgList.getHeight() / this.rowsPerPage * (this.rowsPerPage / 2));
                    }
                    this.epgList.requestFocus();
                    this.epgList.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            // Returning false for navigation, confirm and volume keys leaves them
                            // to the ListView and the system, so the list still moves, clicks and
                            // changes volume by itself.
                            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_X && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_CENTER:
                                    case KeyEvent.KEYCODE_VOLUME_UP:
                                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                                        break;
                                    default:
                                        // Most commands act on key release. Key down only handles
                                        // paging, jumps and timers, so one press never does both.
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
                                                    FullscreenActivity.this.groupMenuVisible = true;
                                                    return true;
                                                case KeyEvent.KEYCODE_L:
                                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                                case KeyEvent.KEYCODE_BUTTON_R1:
                                                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                                case KeyEvent.KEYCODE_PROG_BLUE:
                                                    // The next day is only offered with archive access
                                                    // when the list is showing a day other than today,
                                                    // since bufferCount 0 means today.
                                                    if (FullscreenActivity.this.hasAccess && FullscreenActivity.this.bufferCount != 0) {
                                                        FullscreenActivity.this.showNextEpgDay(FullscreenActivity.this.epgList);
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
                                                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                                                    // parseSelectedChannel must return a numeric start
                                                    // time in epoch seconds, or parseLong throws.
                                                    FullscreenActivity.this.archiveTime = Long.valueOf(Long.parseLong(FullscreenActivity.this.parseSelectedChannel()));
                                                    FullscreenActivity.this.externalPlayer = true;
                                                    FullscreenActivity.this.statusText.setText("External player");
                                                    // Only a programme that has already begun can be
                                                    // played from the archive, and only with access.
                                                    if (currentTimeMillis > FullscreenActivity.this.archiveTime.longValue() && FullscreenActivity.this.hasAccess) {
                                                        FullscreenActivity fullscreenActivity = FullscreenActivity.this;
                                                        fullscreenActivity.playArchive(fullscreenActivity.archivePos, FullscreenActivity.this.archiveTime);
                                                    }
                                                    return true;
                                                case KeyEvent.KEYCODE_Y:
                                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                                case KeyEvent.KEYCODE_BUTTON_L1:
                                                case KeyEvent.KEYCODE_CHANNEL_UP:
                                                case KeyEvent.KEYCODE_PROG_YELLOW:
                                                    if (FullscreenActivity.this.hasAccess) {
                                                        FullscreenActivity.this.showPreviousEpgDay(FullscreenActivity.this.epgList);
                                                    }
                                                    return true;
                                                case KeyEvent.KEYCODE_BUTTON_A:
                                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                                    long currentTimeMillis2 = System.currentTimeMillis() / 1000;
                                                    FullscreenActivity.this.archiveTime = Long.valueOf(Long.parseLong(FullscreenActivity.this.parseSelectedChannel()));
                                                    if (currentTimeMillis2 > FullscreenActivity.this.archiveTime.longValue() && FullscreenActivity.this.hasAccess) {
                                                        // arcLoaded is cleared before closing so the list is
                                                        // rebuilt from the saved archive channel the next
                                                        // time it opens.
                                                        FullscreenActivity.this.arcLoaded = false;
                                                        FullscreenActivity.this.closeEpgView();
                                                        FullscreenActivity.this.startArcPlayback(0);
                                                    }
                                                    return true;
                                                default:
                                                    break;
                                            }
                                            // Every other released key is consumed so it cannot
                                            // reach the list.
                                            return true;
                                        }
                                        // DPAD_LEFT pages up by rowsPerPage. DPAD_RIGHT pages down
                                        // only after a DPAD_RIGHT release has set
                                        // groupMenuVisible. F and MEDIA_NEXT jump to the last row,
                                        // and W and MEDIA_PREVIOUS jump to the first.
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
                                                        // The selected item's "start" must be numeric, or
                                                        // parseLong throws.
                                                        FullscreenActivity.this.archiveTime = Long.valueOf(Long.parseLong(HttpJsonUtil.parseJsonObject(FullscreenActivity.this.epgList.getAdapter().getItem(FullscreenActivity.this.epgList.getSelectedItemPosition()).toString()).optString("start")));
                                                        if (FullscreenActivity.this.epgList.getSelectedView() != null) {
                                                            View timerItem = FullscreenActivity.this.epgList.getSelectedView().findViewById(R.id.eachTimerItem);
                                                            if (timerItem != null) {
                                                                // toggleTimer's result sets whether the timer mark
                                                                // shows on the row, and the selection then moves one
                                                                // row down.
                                                                if (FullscreenActivity.this.toggleTimer(FullscreenActivity.this.archivePos, FullscreenActivity.this.archiveTime)) {
                                                                    timerItem.setVisibility(View.VISIBLE);
                                                                } else {
                                                                    timerItem.setVisibility(View.GONE);
                                                                }
                                                            }
                                                        }
                                                        FullscreenActivity fullscreenActivity2 = FullscreenActivity.this;
                                                        fullscreenActivity2.moveSelection(fullscreenActivity2.epgList, 1);
                                                    }
                                                    return true;
                                                }
                                                FullscreenActivity.this.epgList.setSelection(FullscreenActivity.this.epgList.getAdapter().getCount() - 1);
                                                return true;
                                            }
                                            // startTracking lets a long press be reported, and
                                            // channelsLoaded records whether this is the first
                                            // press or a repeat.
                                            keyEvent.startTracking();
                                            FullscreenActivity.this.channelsLoaded = keyEvent.getRepeatCount() == 0;
                                            if (FullscreenActivity.this.groupMenuVisible) {
                                                FullscreenActivity fullscreenActivity3 = FullscreenActivity.this;
                                                fullscreenActivity3.scrollSelection(fullscreenActivity3.epgList, FullscreenActivity.this.rowsPerPage);
                                            }
                                            return true;
                                        }
                                        keyEvent.startTracking();
                                        FullscreenActivity.this.channelsLoaded = keyEvent.getRepeatCount() == 0;
                                        FullscreenActivity fullscreenActivity = FullscreenActivity.this;
                                        fullscreenActivity.scrollSelection(fullscreenActivity.epgList, FullscreenActivity.this.rowsPerPage * -1);
                                        return true;
                                }
                            }
                            return false;
                        }
                    });
                    this.epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            long currentTimeMillis = System.currentTimeMillis() / 1000;
                            // A tap plays a past programme from the archive, or toggles the timer
                            // of an upcoming one. archivePos must parse as an index into channels.
                            FullscreenActivity.this.archiveTime = Long.valueOf(Long.parseLong(HttpJsonUtil.parseJsonObject(adapterView.getAdapter().getItem(i).toString()).optString("start")));
                            if (currentTimeMillis > FullscreenActivity.this.archiveTime.longValue() && FullscreenActivity.this.hasAccess) {
                                if (FullscreenActivity.this.arcLoaded) {
                                    // While an archive is already loaded, the channel comes from
                                    // the channel list selection rather than from archivePos.
                                    FullscreenActivity.this.channelJson = HttpJsonUtil.parseJsonObject(FullscreenActivity.this.channelList.getSelectedItem().toString());
                                } else {
                                    FullscreenActivity fullscreenActivity = FullscreenActivity.this;
                                    fullscreenActivity.channelJson = HttpJsonUtil.parseJsonObject(fullscreenActivity.channels.optJSONObject(Integer.valueOf(FullscreenActivity.this.archivePos).intValue()).toString());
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
                                FullscreenActivity fullscreenActivity2 = FullscreenActivity.this;
                                fullscreenActivity2.moveSelection(fullscreenActivity2.epgList, 1);
                            }
                        }
                    });
                    this.epgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                            long currentTimeMillis = System.currentTimeMillis() / 1000;
                            // A long press has the same effect as the tap, but it marks and uses
                            // the external player.
                            FullscreenActivity.this.archiveTime = Long.valueOf(Long.parseLong(HttpJsonUtil.parseJsonObject(adapterView.getAdapter().getItem(i).toString()).optString("start")));
                            FullscreenActivity.this.externalPlayer = true;
                            FullscreenActivity.this.statusText.setText("External player");
                            if (currentTimeMillis > FullscreenActivity.this.archiveTime.longValue() && FullscreenActivity.this.hasAccess) {
                                FullscreenActivity fullscreenActivity = FullscreenActivity.this;
                                fullscreenActivity.playArchive(fullscreenActivity.archivePos, FullscreenActivity.this.archiveTime);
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
                                FullscreenActivity fullscreenActivity2 = FullscreenActivity.this;
                                fullscreenActivity2.moveSelection(fullscreenActivity2.epgList, 1);
                            }
                            return true;
                        }
                    });
                    this.epgList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            // Restores ellipsizing and hides the timer hint on the row that was
                            // focused before, then arms them on the new row.
                            if (FullscreenActivity.this.focusedEpgView != null) {
                                FullscreenActivity.this.focusedEpgView.setEllipsize(TextUtils.TruncateAt.END);
                            }
                            if (FullscreenActivity.this.focusedTimerView != null) {
                                FullscreenActivity.this.focusedTimerView.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                FullscreenActivity.this.arcEpgView = (TextView) view.findViewById(R.id.eachArcEPG);
                                FullscreenActivity.this.arcTimerView = view.findViewById(R.id.eachArcTimer);
                                FullscreenActivity.this.mainHandler.removeCallbacks(FullscreenActivity.this.ellipsizeRunnable);
                                // The text is only scheduled to scroll when line 1 of its layout
                                // is cut off, and only after the selection has held for 600 ms.
                                if (!(FullscreenActivity.this.arcEpgView == null || FullscreenActivity.this.arcEpgView.getLayout() == null || FullscreenActivity.this.arcEpgView.getLayout().getEllipsisCount(1) <= 0)) {
                                    FullscreenActivity.this.mainHandler.postDelayed(FullscreenActivity.this.ellipsizeRunnable, 600);
                                }
                                if (FullscreenActivity.this.arcTimerView != null && FullscreenActivity.this.epgAdapter.isUpcoming(i)) {
                                    FullscreenActivity.this.arcTimerView.setVisibility(View.VISIBLE);
                                }
                                FullscreenActivity fullscreenActivity = FullscreenActivity.this;
                                fullscreenActivity.focusedEpgView = fullscreenActivity.arcEpgView;
                                FullscreenActivity fullscreenActivity2 = FullscreenActivity.this;
                                fullscreenActivity2.focusedTimerView = fullscreenActivity2.arcTimerView;
                                // Assumes every row layout contains eachTimerItem; if one lacks
                                // it, this throws.
                                if (view.findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
                                    FullscreenActivity.this.clockView2.setText(FullscreenActivity.this.getString(R.string.stop_timer));
                                } else {
                                    FullscreenActivity.this.clockView2.setText(FullscreenActivity.this.getString(R.string.set_timer));
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            AppLog.logMessage("onNothingSelected");
                        }
                    });
                }
            }
        }
    }

    private void updateRefreshTime() {
        // Sets the refresh moment to now shifted by bufferCount whole days in seconds: bufferCount
        // 2 adds 172800. The int product overflows past about 24855 days.
        this.archiveDay = Long.valueOf((System.currentTimeMillis() / 1000) + ((long) (this.bufferCount * 24 * 60 * 60)));
    }
}
