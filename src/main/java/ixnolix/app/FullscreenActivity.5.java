package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.upstream.j;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.SettingsAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;
import ixnolix.app.epg.LocalEpg;

public class FullscreenActivity extends Activity {
    public static JSONArray accessRules = new JSONArray();
    public static String selectedChannel = null;
    public static String cachedEpgKey = null;
    public static String channelName2 = "";
    private static int arcState = 0;

    private SettingsAdapter settingsAdapter;
    private AccessibilityManager accessibilityManager;
    private boolean hasAccess;
    private boolean isFullscreen;

    private String appName2;
    private String recentName;
    private String archiveArc;
    private String channelKey;
    private String channelPos;
    private String channelName;
    private String channelUrl2;
    private String epgId;
    private String backupName;
    private String currentGroup;
    private String pendingChannel;
    private String channelNumber;
    private String archiveId;
    private String lastSelectedKey;

    private boolean channelsLoaded;
    private boolean groupChanged;
    private boolean autoPlay;
    private boolean dimmed;

    private Toast toast;

    private JSONObject epgResponse = new JSONObject();
    private JSONObject epgRequest = new JSONObject();
    private JSONObject currentChannelInfo;
    private JSONArray channels;
    private JSONArray groups;

    private int currentGroup2;
    private int previousChannel;
    private int channelCount;
    private int endVersion;
    private int rowsPerPage;
    private int channelIndex;

    private Integer selectedIndex;

    private Handler delayHandler;
    private Handler mainHandler;
    private Runnable hideRunnable;
    private Runnable hideInfoRunnable;
    private Runnable archiveRunnable;
    private MediaSession mediaSession;

    private LinearLayout infoPanel, arcPanel;
    private RelativeLayout aspectLayout, infoLayout, controlLayout, chanMenuOuter;
    private ScrollView scrollView;

    private TextView timeView, channelInfoTitleText, channelInfoDescText, countdownView;
    private TextView currentProgramTitle, channelEpgNext, channelEpgNow, channelLeftNow, channelLeftNext, channelEndTime;
    private ProgressBar progressBar, loadingBar2;
    private int currentModeIndex;

    private AsyncTask epgTask = new EpgRefreshTask();
    private j.a dataSourceFactory;

    private d0 mediaSource;
    private d0 backupSource;
    private ArrayList<Integer> groupIndexes;

    private void loadChannelList() {
        Logger.logMessage("loadChannelList start!");
        backupName = FileStorage.readFile("myUzer");
        appName2 = FileStorage.readFile("privateList");
        channelKey = FileStorage.readFile("secret");
        epgId = FileStorage.readFile("epgId");
        JSONObject jsonObject = new JSONObject();
        try {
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

        // The cached list is used only when no update is flagged, a private list is stored and a
        // cached copy exists; otherwise the server response fetched above decides.
        if (!FileStorage.fileExists("chListUpdate") && FileStorage.fileExists("privateList") && FileStorage.fileExists("chData")) {
            Logger.logMessage("Reading chData from Memory!");
            parsedData = HttpJsonUtil.parseChannelStream(HttpJsonUtil.openLocalFile("chData"));
            this.channels = parsedData;
            // Element 0 of the list holds the groups, so a list of length one or less has no
            // channels and leaves groups unset.
            if (parsedData.length() > 1) {
                this.groups = this.channels.optJSONArray(0);
            }
        } else {
            if (this.channels.length() > 1) {
                Logger.logMessage("Reading chData from Server!");
                this.groups = this.channels.optJSONArray(0);
                // A usable server list clears the update flag and the saved sort order, so the
                // next start reads the cache unless a new update is flagged.
                FileStorage.deleteFile("chListUpdate");
                FileStorage.deleteFile("sortSet");
            } else if (FileStorage.fileExists("chData") && !FileStorage.fileExists("chListUpdate")) {
                Logger.logMessage("Reading rescue chData from Memory!");
                JSONArray parsedData2 = HttpJsonUtil.parseChannelStream(HttpJsonUtil.openLocalFile("chData"));
                this.channels = parsedData2;
                if (parsedData2.length() > 1) {
                    this.groups = this.channels.optJSONArray(0);
                }
            } else {
                // With neither a server list nor a usable cache, the user is sent to the no-list
                // screen and onChannelsLoaded is skipped below.
                Intent intent = new Intent(this, NoListActivity.class);
                startActivity(intent);
            }
        }
        // Runs after every branch, so a cache or fallback list with more than one element also
        // triggers loading.
        if (this.channels.length() > 1) {
            onChannelsLoaded();
        }
    }

    private void resetLayout() {
        this.aspectLayout.setVisibility(8);
        loadLrButtonSetting();
        loadFfrwButtonSetting();
        loadBufferSettings();
        loadZapType();
    }

    private void scrollList(ListView listView, int direction) {
        int index = listView.getSelectedItemPosition() + direction;
        // Past the last row the selection clamps to the last item, and before the first row it
        // clamps to item 0, so the list never wraps.
        boolean matchesAdapter = (index >= listView.getAdapter().getCount());
        if (matchesAdapter) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (index < 0) {
            listView.setSelection(0);
        } else if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > this.rowsPerPage - 2) {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, listView.getHeight() - listView.getHeight() / this.rowsPerPage);
        } else {
            // Otherwise the new row keeps its place on the page, offset by one row height per
            // visible row above it plus one.
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + direction, listView.getHeight() / this.rowsPerPage * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    private void loadEpg() {
        // The remote EPG is queried only when there are ids to request; otherwise the previous
        // response is kept.
        if (this.epgRequest.length() > 0) {
            this.epgResponse = HttpJsonUtil.parseJsonObject(
                    HttpJsonUtil.httpPostGzip("https://epg.tvlists.example/common/scripts/get_epg_multi.php", this.epgRequest));
        }
        // Local schedules, when loaded, are merged into or replace the remote response.
        if (LocalEpg.schedules != null) {
            this.epgResponse = LocalEpg.getMulti(this.epgResponse);
        }
        JSONObject jSONObject = this.epgResponse;
        if (jSONObject != null) {
            // An absent "empty" field gives optString "", which parses to false, so autoPlay is
            // true only for the literal "true" or a null response.
            this.autoPlay = Boolean.valueOf(jSONObject.optString("empty"));
        } else {
            this.autoPlay = true;
        }
    }

    private void adjustSetting(ListView lv, int direction) {
        int position = lv.getSelectedItemPosition();
        // -1 means no row is selected, so there is nothing to change.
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
        // Buffer size wraps around only while accessibility is enabled. Otherwise the change is
        // ignored at either end rather than wrapping.
        if (settingsAdapter.settingKey(position).equals("bufferSize")) {
            if (accessibilityManager.isEnabled()) {
                if (newItem < 0) {
                    newItem = optionCount - 1;
                }
                if (newItem > optionCount - 1) {
                    newItem = 0;
                }
                // Marks the player for release so the new setting takes effect on the next start;
                // see applyPendingChanges.
                isFullscreen = true;
            } else {
                if (newItem < 0 || newItem > optionCount - 1) {
                    return;
                }
            }
        } else if (settingsAdapter.settingKey(position).equals("newVersion") || settingsAdapter.settingKey(position).equals("appRestart")) {
            return;
        } else {
            if (settingsAdapter.settingKey(position).equals("zapType")) {
                isFullscreen = true;
            }
            // All other settings wrap: stepping below 0 goes to the last option and stepping past
            // the last goes back to 0.
            if (newItem < 0) {
                newItem = optionCount - 1;
            }
            if (newItem > optionCount - 1) {
                newItem = 0;
            }
        }

        String newValue = settingsAdapter.applyOption(position, newItem);
        if (settingsAdapter.settingKey(position).equals("frameRate")) {
            switchDisplayMode(newItem, true);
        }
        tv.setText(newValue);
        lv.announceForAccessibility(newValue);
    }

    private void showControls() {
        // The index is saved before the player is rebuilt, so the last channel is restored on the
        // next launch.
        FileStorage.writeFile("currentChannel", Integer.toString(channelIndex));

        prepareChannel();
        // Must run before initPlayer so a player marked for release by a settings change is torn
        // down first.
        applyPendingChanges();
        initPlayer();
        if (controlLayout.getVisibility() == View.GONE && loadingBar2.getVisibility() == View.GONE) {
            loadingBar2.setVisibility(View.VISIBLE);
        }
    }

    private void hideList() {
        arcState = 0;
        infoPanel.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideRunnable);
        showChannelView();
    }

    private void showMessage(String message) {
        toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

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
        // Index 1 of groupIndexes is treated as the previous channel, so with fewer than two
        // entries the current channel stays.
        if (groupIndexes.size() > 1) {
            previousChannel = channelIndex;
            channelIndex = groupIndexes.get(1);
        }
        showChannelView();
    }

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
                // Durations are in minutes from epoch-second timestamps. For example, start 1000,
                // start2 4600 and now 2800 give nowDuration 60 and nowMinutes 30, so progress is
                // 50.
                int nowDuration = (startTime - start) / 60;
                int nowMinutes = (int) Math.ceil((float) (startTime - currentTime) / 60.0f);
                int nextMinutes = (int) Math.ceil((float) (stop - start2) / 60.0f);
                // Once the programme has ended, nowMinutes is 0 or less and the bar keeps its last
                // state. A programme shorter than a minute makes nowDuration 0 and the division
                // yields NaN, which rounds to 0.
                if (nowMinutes > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    int progress = Math.round((nowDuration - nowMinutes) / (float) nowDuration * 100);
                    progressBar.setProgress(progress);
                }
                if (nextMinutes < 0) {
                    nextMinutes = 0;
                }
                // EPG times are seconds and are widened to long before scaling to milliseconds, so
                // the multiplication does not overflow int.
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

    private boolean checkAccess() {
        // Entries with an archive id always get access. For the rest, access is granted if any
        // rule's check substring occurs in the channel URL and its channel list contains the
        // quoted channel number.
        if (archiveId.isEmpty()) {
            loop:
            for (int i = 0; i < accessRules.length(); i++) {
                JSONArray checkArray = accessRules.optJSONObject(i).optJSONArray("check");
                String channelsStr = accessRules.optJSONObject(i).optString("channels");
                for (int w = 0; w < checkArray.length(); w++) {
                    if (channelUrl2.contains(checkArray.optString(w)) && channelsStr.contains("\"" + channelNumber + "\"")) {
                        hasAccess = true;
                        // Leaves both loops at the first match, so a later rule cannot reset
                        // hasAccess to false.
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

    private void showFavorite(ListView lv, Boolean isShow) {
        if (isShow) {
            View selectedView = lv.getSelectedView();
            if (selectedView == null) return;
            TextView textView = selectedView.findViewById(R.id.eachMenuNo);
            View imageView = selectedView.findViewById(R.id.eachMenuFav);
            // The favourite icon takes the size of the number text so the row layout does not
            // shift when they swap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textView.getWidth(), textView.getHeight());
            imageView.setLayoutParams(params);
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void showChannelList4() {
        mainHandler.removeCallbacks(hideRunnable);
        if (channelInfoTitleText.getText().toString().isEmpty()) {
            infoLayout.setVisibility(View.GONE);
            delayHandler.removeCallbacks(hideInfoRunnable);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            scrollView.requestFocus();
            scrollView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key-up events perform the close action. Key-downs for the same keys are
                    // still consumed so they do not reach other views.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
                                || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_DEL
                                || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                                || keyCode == KeyEvent.KEYCODE_INFO) {
                            infoPanel.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.GONE);
                            delayHandler.removeCallbacks(hideInfoRunnable);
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

    private void reloadChannels() {
        // Records whether the group was switched since the last refresh, so the task can react to
        // it.
        if (currentGroup2 != endVersion) {
            groupChanged = true;
        }
        if (epgTask != null) {
            // Any running refresh is cancelled before a new one starts, so only one task updates
            // the EPG at a time.
            epgTask.cancel(true);
        }
        epgTask = new EpgRefreshTask().execute();
    }

    private void showMenu2() {
        mainHandler.removeCallbacks(hideRunnable);
        if (aspectLayout.getVisibility() != View.VISIBLE) {
            infoLayout.setVisibility(View.VISIBLE);
            controlLayout.requestFocus();
        }
        if (arcState == 1) {
            updateArchiveOffset();
        } else {
            delayHandler.post(hideInfoRunnable);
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
                        // Before channels are loaded, only the Y button opens the info panel.
                        if (channelsLoaded || !channelsLoaded && keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                            showChannelList4();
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
        if (isFullscreen) {
            releasePlayer();
            isFullscreen = false;
        }
    }

    private void loadChannel2() {
        // An index past channelCount wraps to 1, because index 0 of channels is the group array
        // and not a channel.
        if (this.channelIndex > this.channelCount) {
            this.channelIndex = 1;
        }
        chanMenuOuter.setVisibility(View.GONE);
        this.channelNumber = this.channels.optJSONObject(this.channelIndex).optString("chNr");
        this.channelUrl2 = this.channels.optJSONObject(this.channelIndex).optString("chUrl");
        this.channelName = this.channels.optJSONObject(this.channelIndex).optString("chName");
        this.channelPos = this.channels.optJSONObject(this.channelIndex).optString("pos");
        this.archiveId = this.channels.optJSONObject(this.channelIndex).optString("chArc");
    }

    private void showErrorMessage(int messageResId) {
        showStatus(getString(messageResId));
    }

    private void updateSelectedKey() {
        // The user agent and data source factory are rebuilt only when the key changes, so
        // repeated calls with the same key keep the existing factory.
        if (!recentName.isEmpty()) {
            if (!recentName.equals(lastSelectedKey)) {
                lastSelectedKey = recentName;
                ((App) getApplication()).setUserAgent(lastSelectedKey);
                dataSourceFactory = buildDataSourceFactory(true);
            }
        } else {
            if (!recentName.equals(lastSelectedKey)) {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = buildDataSourceFactory(true);
            }
            // Set to an empty string, not null, so the equals check above stays false only until a
            // non-empty key appears.
            lastSelectedKey = "";
        }
    }
}
