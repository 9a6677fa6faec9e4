package ixnolix.app;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.a1.f_2;
import com.google.android.exoplayer2.r0;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.u;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.m;
import com.squareup.picasso.t;
import com.squareup.picasso.x;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.adapter.SettingsAdapter;
import ixnolix.app.player.PreferredTrackSelector;
import ixnolix.app.epg.LocalEpg;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;

public class FullscreenActivity extends Activity {
    public static String cachedEpgKey = null;
    public static String channelFilter = "";
    public static String iconHiList = "";
    private int previousChannel;
    private g_2 playerView;
    private Long archiveDay;
    private t0 player;
    private d_2 trackSelector;
    private Uri streamUri;
    private ChannelAdapter channelAdapter;
    private TextView bufferText;
    private int playbackBufferMs;
    private int rebufferMs;
    private int minBufferMs;
    private ListView channelsAccessibilityView;
    private String channelNumber;
    private int maxBufferMs;
    private SettingsAdapter settingsAdapter;
    private f_2.a trackInfo;
    private Toast toast;
    private boolean channelsLoaded;
    private String currentChannelKey;
    private String currentGroup;
    private String cacheId;
    private String epgId;
    private String channelLogoSmall;
    private String archiveArc;
    private LinearLayout bottomBar;
    private RelativeLayout playerContainer;
    private ImageView channelIcon2;
    private int sortType;
    private ProgressBar loadingBar;
    private TextView currentProgramTitle;
    private String streamName;
    private TextView clockText;
    private LinearLayout headerLayout;
    private TextView currentTimeLabel;
    private TextView countdownView;
    private String lastSelectedKey;
    private TextView channelTitleView;
    private TextView descriptionText;
    private ScrollView infoScroll;
    private RelativeLayout infoLayout;
    private LinearLayout volumeLayout;
    private RelativeLayout aspectLayout;
    private Display display;
    private LinearLayout sideMenu;
    private JSONObject epgData;
    private Display.Mode[] modes;
    private LinearLayout infoPanel;
    private LinearLayout favLayout;
    private TextView statusText;
    private LinearLayout audioLayout;
    private LinearLayout subtitleLayout;
    private Integer selectedIndex;
    private ProgressBar bufferBar;
    private TextView clockView2;
    private TextView sortLabel;
    private LinearLayout clockLayout;
    private JSONObject currentChannelInfo;
    private TextView epgShortText;
    private AsyncTask infobarTask = new EpgSingleTask("infobar");
    private boolean isLongPress = false;
    private boolean infoBarVisible = false;
    private boolean arcLoaded = false;
    private boolean rebuffering;
    private ArrayList<Integer> recentChannels;
    private JSONObject timers;
    private int lastPlayableChannel;
    private int channelIndex;
    private int volume;
    private Handler mainHandler;
    private Handler delayHandler;
    private Runnable channelNumberHideTask;
    private Runnable hideRunnable;
    private Runnable hideOverlayTask;
    private Runnable clearFocusTask;
    private Runnable archiveRunnable;
    private Runnable hideInfoRunnable;
    private Runnable clockRunnable;
    private Runnable autoSwitchTask;
    private Runnable watcherRunnable;
    private ArrayList<Integer> resIds;
    private int selectedAudioIndex;
    private boolean allowSeek;
    private boolean useCached;
    private String keepContentValue;
    private String audioPreference;

    private class ChannelLoadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... voids){
            if (!isCancelled()) {
                fetchEpgArchive2();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            populateEpgList(epgList);
            epgTimeText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(final Integer... progress){
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute(){
        }
    }

    private void initPlayer(){
        resetState();
        prepareViews();
        loadSubtitlePref();
        updateSelectedKey();

        // Медиаплеер
        if (player == null) {
            r0 innerPlayer = ((App) getApplication()).createPlayer(true);
            new com.google.android.exoplayer2.a1.b.d_2();
            trackSelector = new PreferredTrackSelector();
            u.a loadControlBuilder = new u.a();
            loadControlBuilder.b(
                    new m(
                            true,
                            65536));
            loadControlBuilder.c(
                    minBufferMs,
                    maxBufferMs,
                    playbackBufferMs,
                    rebufferMs);
            loadControlBuilder.e(-1);
            loadControlBuilder.d(true);
            u control = loadControlBuilder.a();
            player = com.google.android.exoplayer2.x.b(this, innerPlayer, trackSelector, control);
            player.y(new PlayerEventListener());
            playerView.setPlayer(player);
        }

        String manifestExtension = "";
        if (streamUri.toString().contains("m3u8")){
            manifestExtension = "m3u8";
        }

        if (player != null) {
            d_2.e_2 paramsBuilder = trackSelector.m();
            if ((cachedEpgKey == null)) {
                paramsBuilder.d(3, true);
            } else {
                paramsBuilder.d(3, false);
            }
            try {
                trackSelector.M(paramsBuilder);
            }
            catch (NullPointerException e){
                Logger.logError(e);
            }

            if (!keepContentValue.equals("0") && !allowSeek){
                playerView.setKeepContentOnPlayerReset(true);
            }
            else {
                playerView.setKeepContentOnPlayerReset(false);
            }

            player.x0(createMediaSource2(streamUri, manifestExtension), true, true);
            player.D0((float) (this.volume) / 100f);
            applyAspectRatio("auto");
            player.d(true);
        }
    }

    private boolean toggleTimer(final String indexKey, final Long epoch) {
        JSONArray timerList = new JSONArray();
        Boolean result = false;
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
                timers.put(indexKey, timerList.put(epoch));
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

    private void hideInfoBar(){
        bottomBar.setVisibility(View.GONE);
        playerContainer.requestFocus();
        infoBarVisible = false;
        clearInfoViews();
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e){
        // 0 - ошибка источника
        if (e.b != 0) {
            return false;
        }
        Throwable cause = e.f();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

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
                JSONArray timerArray = new JSONArray(timers.get(key).toString());
                if (timerArray.length() == 0){
                    emptyEntry = key;
                }
                int length = timerArray.length();
                for (int i = 0; i < length; i++) {
                    long timerEpoch = Long.parseLong(timerArray.optString(i));
                    if (timerEpoch < currentEpoch) {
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
                        channelIndex = Integer.parseInt(key);
                        mainHandler.removeCallbacks(hideRunnable);
                        mainHandler.removeCallbacks(channelNumberHideTask);
                        bufferText.setVisibility(View.GONE);
                        hideChannelPanel();
                        loadChannel2();
                        arcLoaded = false;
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
                            if (!channelsLoaded) {
                                hideInfoBar();
                                infoBarVisible = true;
                                if (parseSelectedChannel()) {
                                    updateDisplay();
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
                        updateDisplay();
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
                        event.startTracking();
                        if (!isLongPress){
                            channelsLoaded = (event.getRepeatCount() == 0);
                        }
                        else{
                            channelsLoaded = true;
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

    private void changeVolume(Integer value){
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
        if (volume == 0){
            if (favLayout.getVisibility() == View.GONE){
                favLayout.setVisibility(View.VISIBLE);
                sideMenu.setVisibility(View.GONE);
            }
            mainHandler.removeCallbacks(hideOverlayTask);
            mainHandler.removeCallbacks(clearFocusTask);
            mainHandler.postDelayed(clearFocusTask, 1500);
        }
        else{
            if (favLayout.getVisibility() == View.VISIBLE){
                favLayout.setVisibility(View.GONE);
                sideMenu.setVisibility(View.VISIBLE);
            }
            mainHandler.removeCallbacks(hideOverlayTask);
            mainHandler.removeCallbacks(clearFocusTask);
            mainHandler.postDelayed(hideOverlayTask, 1500);
        }
        volumeLayout.requestFocus();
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
        bufferBar.setProgress(volume);
        if (player != null){
            player.D0((float) (this.volume) / 100f);
        }
        FileStorage.writeFile("currentVolume", Integer.toString(volume));
    }

    private void loadChannel() {
        if (!canLoadChannel()) {
            return;
        }
        if (channelNumber.equals("ext")){
            clearInfoViews();
            return;
        }

        infoScroll.scrollTo(0, 0);

        if ((LocalEpg.multi != null) && LocalEpg.multi.has(channelNumber)) {
            currentChannelInfo = LocalEpg.getSingle(channelNumber);

            showMenu();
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

    private void showMenu() {
        long now = System.currentTimeMillis() / 1000;
        if (currentChannelInfo == null){
            clearInfoViews();
        }
        else {
            if (iconHiList.contains("\"" + currentChannelKey + "\"") && !currentChannelKey.equals("ext")) {
                channelIcon2.setVisibility(View.VISIBLE);
                final x creator = t.g().k("https://img.media-host.example/icons_hi/small_hi/" + channelNumber + ".png");
                creator.g();
                creator.e(channelIcon2);
            } else if (channelFilter.contains("\"" + currentChannelKey + "\"") && !currentChannelKey.equals("ext")) {
                channelIcon2.setVisibility(View.VISIBLE);
                final x creator = t.g().k("https://img.media-host.example/icons/small/" + channelNumber + ".png");
                creator.g();
                creator.e(channelIcon2);
            } else if ((channelLogoSmall != null) && (!channelLogoSmall.isEmpty())) {
                channelIcon2.setVisibility(View.VISIBLE);
                final x creator = t.g().k(channelLogoSmall);
                creator.g();
                creator.e(channelIcon2);
            } else if ((cacheId != null) && (!cacheId.isEmpty())) {
                channelIcon2.setVisibility(View.VISIBLE);
                final x creator = t.g().k(cacheId);
                creator.g();
                creator.e(channelIcon2);
            } else {
                channelIcon2.setVisibility(View.GONE);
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
                    loadingBar.setVisibility(View.VISIBLE);
                    int percent = Math.round(((float)(durationProgram1 - progressProgram1) / durationProgram1) * 100);
                    loadingBar.setProgress(percent);
                }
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

                currentTimeLabel.setText(startTime1 + " - " + stopTime1 + " / " + durationProgram1 + " min / " + "+" + Integer.toString(progressProgram1));
                this.countdownView.setText(startTime2 + " - " + stopTime2 + " / " + durationProgram2 + " min");
                currentProgramTitle.setText(epg1);
                clockText.setText(epg2);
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

    private void showSettings() {

        toast.cancel();

        // Скрываем по-быстрому всяческие подсказки

        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(hideInfoRunnable);
        infoLayout.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        if (this.volume > 0){
            volumeLayout.setVisibility(View.GONE);
        }

        hideExitConfirm();

        aspectLayout.setVisibility(View.VISIBLE);
        channelsAccessibilityView.announceForAccessibility("Settings");
        if (settingsAdapter == null){
            settingsAdapter = new SettingsAdapter(modes, resIds);
        }
        channelsAccessibilityView.setAdapter(settingsAdapter);
        Integer index = FileStorage.fileExists("settingsItem") ? Integer.parseInt(FileStorage.readFile("settingsItem")): 0;
        channelsAccessibilityView.setSelection(index);
        channelsAccessibilityView.requestFocus();
        channelsAccessibilityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String key = settingsAdapter.settingKey(i);
                switch(key){
                    case "newVersion":
                        onPermissionGranted(false);
                        break;
                    case "appRestart":
                        FileStorage.writeFile("plistUpdate", "1");
                        goToAccess();
                        break;
                    case "infoMenu":
                        openSettings();
                        break;
                    case "privacyPolicy":
                        showPrivacyPolicy();
                        break;
                    default:
                        adjustSetting(channelsAccessibilityView, 1);
                        break;
                }
            }
        });
        channelsAccessibilityView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_M:
                            if (!App.menuButtonEnabled) {
                                return false;
                            }
                            if (channelsLoaded) {
                                resetLayout();
                            }
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_PROG_BLUE:
                        case KeyEvent.KEYCODE_L:
                            resetLayout();
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                            resetLayout();
                            return true;
                        default:
                            return false;
                    }
                }
                event.startTracking();
                channelsLoaded = (event.getRepeatCount() == 0);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_DEL:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (isLastItem(channelsAccessibilityView) && channelsLoaded) {
                            scrollListToTop(channelsAccessibilityView);
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (isFirstItem(channelsAccessibilityView) && channelsLoaded) {
                            scrollToEnd(channelsAccessibilityView);
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        adjustSetting(channelsAccessibilityView, +1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        adjustSetting(channelsAccessibilityView, -1);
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
        channelsAccessibilityView.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                                                           AccessibilityEvent event) {
                if(event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                {
                    int currentPosition = -1;
                    for (int i = 0; i < host.getChildCount(); i++) {
                        if (host.getChildAt(i) == child) {
                            currentPosition = i;
                            break;
                        }
                    }
                    channelsAccessibilityView.setSelection(currentPosition);
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    // Текущий канал в начало списка недавних, не более 12 записей
    private void addRecentChannel() {
        int position = recentChannels.indexOf(channelIndex);
        if (position != -1) {
            recentChannels.remove(position);
        }
        recentChannels.add(0, Integer.valueOf(channelIndex));
        if (recentChannels.size() > 12) {
            recentChannels.remove(recentChannels.size() - 1);
        }
    }
}
