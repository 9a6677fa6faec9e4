package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.h0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.adapter.MenuToolsAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.Logger;

public class FullscreenActivity extends Activity {
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private t0 player;
    public static String epgUrl = "", channelName2="", iconHiList="";
    private TextView bufferText;
    private int lastModeIndex;
    private ProgressBar bufferBar;
    private JSONArray channels;
        private Runnable refreshRunnable;
    private Runnable modeSwitchRunnable;
    private Display display;
    private Display.Mode[] displayModes;
    private int lastChannelIndex2;
    private ArrayList<Integer> modeIds;
    private Handler delayHandler;
    private String channelPos, epgId;
    private String currentGroup;
    private boolean autoPlay2;
    private TextView channelEndTime;
    private TextView channelEpgNow;
    private TextView channelEpgNext;
        private RelativeLayout controlLayout;
    private TextView channelInfoTitleText;
    private TextView channelInfoDescText;
    private Runnable hideRunnable;
    private Runnable archiveRunnable;
    private int firstChannelPos;
    private int fadeDelay;
    private TextView channelLeftNow;
    private TextView channelLeftNext;
    private ProgressBar progressBar;
    private boolean externalPlayer;
    private boolean isPipMode = false;
    private Handler mainHandler;
    private Runnable exitHideTask;
    private boolean exitPending = false;
    private TextView exitConfirmView;
    private int channelCount;
    private TextView aspectLabel;
    private TextClock clockView;
    private String keepContentValue, channelNumber;
    private int maxVideoWidth;
    private Runnable channelNumberHideTask;
    private int sortType;
            private RelativeLayout infoLayout, chanMenuOuter;
    private LinearLayout infoPanel, menuPanel;
    private TextView sortLabel;
    private int aspectMode;
    private TextView statusText;
    private static int  arcState;
    private ImageView groupIcon;
    private TextView groupTitleView;
    private d0 mediaSource;
    private LinearLayout arcPanel;
    private ListView menuList;
    private MenuToolsAdapter favoriteAdapter;
    private String pendingChannel;
    private int displayHeight;
    private AsyncTask loadTask;
    private JSONArray groups, favorites = new JSONArray();
    private int groupCount;
    private int connectingCount,  currentChannelPos = 0;
        private TextView favouriteButtonText;
    private int channelIndex;
    private int previousChannel;
    private int rowsPerPage;
    private int frameCount;
    private static final n bandwidthMeter = new n();
    private boolean isFavourite;
    private Runnable aspectHideTask;
    private TextView timeView;
    private g_2 playerView;
        private int currentGroup2;

        /**
         * Matches the display refresh rate to the measured frame rate of the stream. It runs again
         * every second through modeSwitchRunnable until a mode is found or the check budget runs
         * out.
         */
        private void matchDisplayRefreshRate() {

        // Only on API 23+ or when App.isFireTv is set
        if (h0.a >= 23 || App.isFireTv) {
            if (player != null) { // playback is running
                // connectingCount holds the renderer's frame counter from the previous check. The
                // difference between checks is taken as frames per second. For example, 1200 then
                // 1225 gives 25.
                int fps = 0;
                try {

                    // Frames rendered since the last check
                    if (connectingCount < 24)
                        connectingCount = 0;
                    fps = player.u0().e - connectingCount;
                    connectingCount = player.u0().e;
                } catch (NullPointerException ex) {
                    Logger.logError(ex);
                    // If the counter cannot be read, the baseline is reset so the next check
                    // starts from zero again.
                    connectingCount = 0;
                }

                // Readings below 24 are treated as no valid measurement.
                if (fps < 24)
                    fps = 0;

                Integer ac = 0;
                try {
                    // The "frameRate" setting encodes the mode choice. 1 means automatic. A value
                    // of 2 or more selects modeIds index (value - 2), so 3 selects index 1.
                    // Unparsable content leaves it at 0.
                    ac = Integer.valueOf(FileStorage.readFile("frameRate"));
                } catch (NumberFormatException ex) {
                    Logger.logError(ex);
                }
                boolean automaticFps = false;
                if (ac == 1)
                    automaticFps = true;

                // displayHeight is used here as a check counter. Automatic matching is only tried
                // on checks 3 to 10, which lets the frame rate settle first.
                if (automaticFps && displayHeight > 2 && displayHeight <= 10 && displayModes != null) {// only from the 3rd to the 10th check
                    boolean refreshRateChanged = false;
                    for (int i = 0; i < displayModes.length; i++) { // test all display modes
                        // Refresh rates are rounded before comparing, so 59.94 Hz matches 60 fps
                        // and 23.976 Hz matches 24 fps.
                        if (fps == Math.round(displayModes[i].getRefreshRate())) { // find display mode with same fps
                            if (modeIds.contains(displayModes[i].getModeId())) { // check that the mode is one of the known modes
                                // If several modes match, the last matching one in displayModes
                                // wins.
                                lastChannelIndex2 = modeIds.indexOf(displayModes[i].getModeId());
                                refreshRateChanged = true;
                            }
                        }
                    }

                    if (!refreshRateChanged) { // mode not found, try again in 1 second
                        delayHandler.removeCallbacks(modeSwitchRunnable);
                        delayHandler.postDelayed(modeSwitchRunnable, 1000);
                    }

                } else if (!automaticFps && displayHeight == 1) {
                    // In manual mode the stored choice is applied on the first check only. Values
                    // beyond modeIds keep the previous index.
                    if (ac - 2 < modeIds.size())
                        lastChannelIndex2 = ac - 2;

                } else if (displayHeight > 10) {
                    // After 10 checks lastModeIndex is set to -1. That blocks the switch below, so
                    // the mode is left unchanged once the budget is spent.
                    lastModeIndex = -1;
                } else {
                    delayHandler.removeCallbacks(modeSwitchRunnable);
                    delayHandler.postDelayed(modeSwitchRunnable, 1000);
                }
                displayHeight++;
                // A switch only happens when the chosen index differs from the one seen last time.
                // The +2 restores the same encoding used by the "frameRate" setting. The counter
                // restarts after a switch.
                if (lastModeIndex != -1 && lastModeIndex != lastChannelIndex2) {
                    switchDisplayMode(lastChannelIndex2 + 2, Boolean.FALSE);
                    displayHeight = 0;
                }
                lastModeIndex = lastChannelIndex2;
            }
        }
    }

    /**
     * Shows the tools menu and reopens it on the item last chosen, which is stored in
     * "menuToolsItem".
     */
    private void showMenu(Boolean externalPlayerVisible) {
        menuPanel.setVisibility(View.VISIBLE);
        favoriteAdapter = new MenuToolsAdapter(isFavourite, externalPlayerVisible);
        menuList.setAdapter(favoriteAdapter);
        Integer menuToolsItem = 0;
        if (FileStorage.fileExists("menuToolsItem"))
            menuToolsItem = Integer.parseInt(FileStorage.readFile("menuToolsItem"));
        menuList.setSelection(menuToolsItem);
        menuList.requestFocus();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileStorage.writeFile("menuToolsItem", String.valueOf(position));
                hideMenu();
                switch (position) {
                    case 0:
                        loadChannel();
                        break;
                    case 1: // favourite
                        if (!isFavourite) {
                            if (addChannelToFavorites())
                                showFavorite(channelList, Boolean.TRUE);
                            else
                                showFavorite(channelList, Boolean.FALSE);
                            scrollList(channelList, 1);
                        } else {
                            updateFavorites(Boolean.TRUE);
                        }
                        break;
                    case 2:
                        if (parseSelectedChannel())
                            playSelectedChannel();
                        break;
                    case 3: // sort
                        // Each press advances the sort type. sortChannels wraps values above 2
                        // back to 0.
                        sortType++;
                        sortChannels();
                        channelAdapter.refilter(channels, groups, currentGroup2, favorites);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4: // groups
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        showChannelList();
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
                // The menu reacts on key-up, not key-down. Right and left jump straight to the
                // last and first item.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                            hideMenu();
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
        // Index 0 of channels holds the group array, and the channels themselves start at index 1.
        // At least two real channels are needed before a sort does anything.
        if (channels != null && channels.length() > 1) {
            if (sortType != 0 && channels.length() > 2) {
                // Original positions are saved only before the first sort. isPipMode is set once a
                // sort has run, so later sorts can always restore the initial order.
                if (!isPipMode) {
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
                // Sort type cycles 0, 1, 2, then back to 0.
                if (sortType > 2)
                    sortType = 0;
                updateSortLabel();
                FileStorage.writeFile("chSortType", Integer.toString(sortType));
                autoPlay2 = true;
                if (sortType == 0) {
                    sortChannelsByOrigPos();
                } else {
                    ArrayList<Integer> groupsLimit = new ArrayList<Integer>();
                    ArrayList<JSONObject> playList = new ArrayList<JSONObject>();
                    // One limit per group. Each limit is the "pos" of the next group's header, and
                    // the last limit is the final channel index. These mark where one group's
                    // channels end.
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
                            // When a group boundary is reached, the channels collected so far are
                            // sorted and renumbered from that group's header pos + 1. Channels
                            // therefore stay inside their group.
                            if (groupCount > 1 && j < groupsLimit.size() && channels.optJSONObject(i).optInt("pos") == groupsLimit.get(j)) {
                                if (currentGroup2 != 0) {
                                    renumberPos = channels.optJSONArray(0).optJSONObject(j).optInt("pos") + 1;
                                    renumberChannels(playList, renumberPos);
                                    playList.clear();
                                    g++;
                                }
                                j++;
                            }
                        }
                    // If no group boundary was used, the whole list is sorted as one block
                    // numbered from 1.
                    if (g == 0)
                        renumberChannels(playList, 1);
                    }
                    playList.clear();
                    isPipMode = true;
                }
            } else {
                if (FileStorage.fileExists("chSortType"))
                   sortLabel.setText("A-Z");
                else
                    sortLabel.setText("Sort");
            }
        }
    }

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

    private void hideMenu() {
        menuPanel.setVisibility(View.GONE);
        chanMenuOuter.requestFocus();
    }

    /**
     * Sorts the list by name for the current sort type and renumbers it from renumberPos
     */
    private void renumberChannels(ArrayList<JSONObject> playList, Integer renumberPos) {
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
        for (int i = 0; i < playList.size(); i++) {
            try {
                JSONObject obj = playList.get(i);
                obj.put("pos", renumberPos + i);
                // favPos is rewritten as a 1-based index only for entries that already have one.
                if (!obj.optString("favPos").isEmpty())
                    obj.put("favPos", i + 1);
                channels.put(renumberPos + i, obj);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * The selection changes only when the offset would leave the list; it then snaps to the first
     * or last item.
     */
    private void moveSelectionClamped(ListView listView, int offset) {
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount())
            listView.setSelection(listView.getAdapter().getCount() - 1);
        else if (listView.getSelectedItemPosition() + offset <= 0)
            listView.setSelection(0);
    }

    /**
     * Opens the start screen in place of this activity and cancels any loading still in progress.
     */
    private void showStartScreen() {
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        finish();
        if (loadTask != null)
            loadTask.cancel(true);
    }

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
     * Builds the typed channel number digit by digit. A sixth digit restarts entry with that
     * digit, so "12345" then 6 becomes "6". This keeps parseInt within int range. The number
     * display hides 1.5 s after the last digit.
     */
    private void appendChannelDigit(int number) {
        bufferText.append(Integer.toString(number));
        CharSequence digits = bufferText.getText();
        if (digits.length() > 5) {
            bufferText.setText(Integer.toString(number));
            currentChannelPos = number;
        } else {
            currentChannelPos = Integer.parseInt(digits.toString());
        }
        mainHandler.removeCallbacks(channelNumberHideTask);
        mainHandler.postDelayed(channelNumberHideTask, 1500);
    }

    /**
     * The first call shows the prompt for 3 s and arms exitPending. A second call inside that
     * window exits the app. The pending flag must be checked before it is set, or one press would
     * exit.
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

    private void startChannelInput() {
        hideExitConfirm();
        bufferText.setVisibility(View.VISIBLE);
        bufferText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Digits are taken on key-down. Their key-up is consumed so it does not reach
                // other handlers. Enter on key-up jumps to the typed number.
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
                    mainHandler.removeCallbacks(channelNumberHideTask);
                    jumpToChannel(currentChannelPos);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Moves by direction and wraps inside the range firstChannelPos + 1 to fadeDelay, which
     * updateNewItemRange sets. The old channel is kept in previousChannel.
     */
    private void shiftChannel(int direction) {
        arcState = 0;
        delayHandler.removeCallbacks(archiveRunnable);
        mainHandler.removeCallbacks(hideRunnable);
        infoPanel.setVisibility(View.GONE);
        channelIndex = direction + (previousChannel = channelIndex);
        updateNewItemRange();
        if (channelIndex > fadeDelay) {
            channelIndex = firstChannelPos + 1;
        }
        if (channelIndex <= firstChannelPos) {
            channelIndex = fadeDelay;
        }
        showChannelView();
    }

    private void hideExitConfirm() {
        mainHandler.removeCallbacks(exitHideTask);
        exitConfirmView.setVisibility(View.GONE);
        exitPending = false;
    }

    private void jumpToChannel(int number) {
        bufferText.setVisibility(View.GONE);
        bufferText.setText("");
        // In a favourite group, typed numbers are relative to the group. With a group header pos
        // of 40, typing 3 selects channel 43.
        if (currentGroup2 > 0)
            isFavourite = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optBoolean("new");
        else
            isFavourite = false;

        // Numbers past the end are clamped to the last channel. The exception is when that channel
        // is a favourite outside a favourite group; the number then goes to the last group
        // header's pos. 0 selects the first channel of the current group.
        if (number > channelCount) {
            if (!channels.optJSONObject(channelCount).optString("favPos").isEmpty() && !isFavourite)
                number = channels.optJSONArray(0).optJSONObject(channels.optJSONArray(0).length() - 1).optInt("pos");
            else
                number = channelCount;
        } else if (number == 0) {
            if (isFavourite) {
                firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optInt("pos");
                number = firstChannelPos + 1;
            } else {
                number = 1;
            }
        } else if (isFavourite) {
            firstChannelPos = channels.optJSONArray(0).optJSONObject(currentGroup2 - 1).optInt("pos");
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
        // offered only while frameCount is below 3.
        if (!chPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
            if (frameCount < 3)
                showPinDialog(chPar, number);
        } else {
            previousChannel = channelIndex;
            channelIndex = number;
            // Channel indexes start at 1, because index 0 holds the groups.
            if (channelIndex < 1)
                channelIndex = 1;
            showChannelView();
        }
    }

    /**
     * Index 0 means all channels. Other values wrap within 1 to groupCount. The chosen group is
     * stored in "currentGroup".
     */
    private void selectGroup(ListView listView, ChannelAdapter adapter, int index) {
        if (groups == null)
            return;
        currentGroup2 = index;
        if (currentGroup2 != 0) {
            // Leaving the all-channels view restores the original order before sorting. This lets
            // sorting work per group.
            if (FileStorage.readFile("currentGroup").equals(Integer.toString(0))) {
                if (isPipMode)
                    sortChannelsByOrigPos();
                sortChannels();
            }

            if (currentGroup2 > groupCount)
                currentGroup2 = 1;
            if (currentGroup2 < 1)
                currentGroup2 = groupCount;
            String gName = groups.optJSONObject(currentGroup2 - 1).optString("name");
            isFavourite = groups.optJSONObject(currentGroup2 - 1).optBoolean("new");
            groupTitleView.setText(gName);
            if (isFavourite) {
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
        adapter.refilter(channels, groups, currentGroup2, favorites);
        adapter.notifyDataSetChanged();
        // Scroll padding and the scroll bar are shown only when the list has more rows than fit on
        // one page.
        if (listView.getCount() <= rowsPerPage){ // add right padding if needed
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        }else{
            final float scale = getResources().getDisplayMetrics().density;
            listView.setPadding(0, 0, (int)(12), 0);
            listView.setScrollBarSize(8);
        }
        FileStorage.writeFile("currentGroup", Integer.toString(currentGroup2));
    }

    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Pages through the list and keeps the selection about half a page from the top. For example,
     * a 600 px list with 8 rows gives 75 × 4 = 300 px.
     */
    private void scrollListPage(ListView listView, int offset) {
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount())
            listView.setSelection(listView.getAdapter().getCount() - 1);
        else if (listView.getSelectedItemPosition() + offset < 0)
            listView.setSelection(0);
        else
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + offset, listView.getHeight() / rowsPerPage * (rowsPerPage / 2));
    }

    private void applyAspectRatio(String manual) {
        if (manual.equals("manual")) {
            hideExitConfirm(); // close other view
            mainHandler.removeCallbacks(aspectHideTask);
            aspectLabel.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(aspectHideTask,1200);
            // Manual presses cycle through modes 1, 2, 3. Case 3 resets the mode to 0 so the next
            // press gives 1 again. Mode 1 is the default and is stored by deleting the channel's
            // file. Other modes are saved per channel under "ar-" plus the channel number.
            aspectMode++;
            if (aspectMode == 1){
                FileStorage.deleteFile("ar-" + channelNumber);
            }else{ // write to file
                FileStorage.writeFile("ar-" + channelNumber, Integer.toString(aspectMode));
            }
        } else {
            // Without a manual press, the channel's stored mode is loaded, falling back to
            // letterbox.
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
}
