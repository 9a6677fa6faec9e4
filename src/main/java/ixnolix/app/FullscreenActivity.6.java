package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.source.d0;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.adapter.ChannelAdapter;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;

public class FullscreenActivity extends Activity {


    // static globals

    public static JSONArray accessRules = new JSONArray();

    public static String channelFilter = "";

    public static String iconHiList = "";

    private AccessibilityManager accessibilityManager;
    private Display display;
    private MediaSession mediaSession;
    private d0 mediaSource;

    private JSONArray channels;
    private JSONObject channelMeta;
    private ChannelAdapter channelAdapter;
    private JSONArray groups;
    private JSONArray favorites = new JSONArray();
    private JSONObject epgResponse = new JSONObject();
    private boolean groupChanged;
    private boolean epgNeedsLoad;

    private boolean channelsLoaded;
    private boolean externalPlayer;
    private int currentGroup2;
    private int rowsPerPage;
    private int channelIndex;
    private int previousChannel;
    private int maxVideoWidth;
    private int volumeBarState;
    private int sortType;
    private Integer selectedPosition;
    private String epgId;
    private String channelPar;
    private String channelPos;
    private String currentChannelKey;
    private String channelPosition;
    private String backupUrl;
    private String channelUrl;

    private String currentGroup;
    private boolean isLongPress = false;
    private boolean isFavourite;

    private TextView currentEpgView;
    private TextView ellipsizedEpgView;

    private String lastEpgId;
    private AsyncTask loadTask;

    // views
    private Toast toast;
    private LinearLayout bottomBar2, channelPanel, infoPanel;
    private RelativeLayout infoLayout, chanMenuOuter;
    private LinearLayout arcLayout, arcPanel;
    private LinearLayout volumeLayout;

    private FrameLayout playerContainer;
    private TextView favouriteButtonText, groupTitleView, statusText;
    private TextView clockView2;
    private ListView epgList;
    private ListView channelList, channelsAccessibilityView;
    private Handler mainHandler, delayHandler;
    private ImageView groupIcon;
    private int frameCount;

    // runnables
    private Runnable hideRunnable, hideInfoRunnable, epgScrollRunnable, archiveRunnable, refreshRunnable;

    /**
     * Opens the channel list overlay and wires its key, click, long-click, selection, focus and
     * scroll listeners. The listeners are set again on every call, each replacing the one before,
     * so calling this repeatedly does not stack handlers.
     */
    private void showChannels() {
        // A null list or a list of one entry or fewer counts as having no channels, so
        // NoListActivity is shown instead and none of the views below are touched.
        if (channels == null || channels.length() <= 1) {
            Intent intent = new Intent(this, NoListActivity.class);
            startActivity(intent);
            return;
        }
        // Clears the previous row whose EPG text was unclipped, so the selection listener does not
        // try to restore its ellipsis after the list has been rebuilt.
        ellipsizedEpgView = null;
        toast.cancel();
        mainHandler.removeCallbacks(hideRunnable);
        delayHandler.removeCallbacks(hideInfoRunnable);
        infoLayout.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        if (volumeBarState > 0) {
            volumeLayout.setVisibility(View.GONE);
        }
        hideOverlays();
        // Remembers the channel that was current when the list opened, so the back keys can return
        // to it.
        previousChannel = channelIndex;

        // The adapter is created once, and later calls reuse it. Filter, icons and access rules
        // are static fields and are only read at this point, so changing them afterwards has no
        // effect on an existing adapter.
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(this, channels, groups, channelFilter, iconHiList, epgResponse, currentGroup2, accessRules, favorites, channelMeta);
        }
        if (channelList.getAdapter() == null) {
            channelList.setAdapter(channelAdapter);
        }
        // notifyDataSetChanged runs only when EPG data or the group has changed, which avoids
        // rebinding every row each time the list is opened.
        if (epgNeedsLoad || groupChanged) {
            if (epgNeedsLoad) channelAdapter.setEpgData(epgResponse);
            if (groupChanged) {
                channelAdapter.refilter(channels, groups, currentGroup2, favorites);
                // Clearing the flag after refiltering keeps the next open from refiltering again
                // for the same group.
                groupChanged = false;
            }
            channelAdapter.notifyDataSetChanged();
        }

        // currentGroup2 counts from 1 for real groups, with 0 meaning all channels. That is why
        // groups is indexed with currentGroup2 - 1. For example, currentGroup2 = 3 reads
        // groups[2].
        if (currentGroup2 != 0) {
            JSONObject p = (groups.optJSONObject(currentGroup2 - 1));
            String gName = p.optString("name");
            // The group's "new" flag decides whether this group is the favourites group. It sets
            // both the icon and the label of the favourite button, and it also chooses between
            // adding and removing in the red-key handler.
            isFavourite = groups.optJSONObject(currentGroup2 - 1).optBoolean("new");

            groupTitleView.setText(gName);
            if(isFavourite) {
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

        bottomBar2.setVisibility(View.GONE);
        channelPanel.setVisibility(View.VISIBLE);
        epgList.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);
        chanMenuOuter.setVisibility(View.VISIBLE);

        arcLayout.setVisibility(View.VISIBLE);
        arcPanel.setVisibility(View.VISIBLE);
        channelsAccessibilityView.announceForAccessibility("Channels");

        // channelIndex counts from 1, and list positions count from 0.
        int selPos = channelIndex - 1;

        // Inside a group the list starts at that group's first channel, so the group's "pos"
        // offset is subtracted. For example, channelIndex 25 in a group with pos 20 selects row 4.
        // A missing or non-numeric "pos" makes parseInt throw.
        if (currentGroup2 != 0) {
            JSONObject p = (groups.optJSONObject(currentGroup2 - 1));
            int pos = Integer.parseInt(p.optString("pos"));
            selPos = selPos - pos;
        }

        // list fits on one page: no padding and no scrollbar
        if (channelList.getCount() <= rowsPerPage) {
            channelList.setPadding(0, 0, 0, 0);
            channelList.setScrollBarSize(0);

        } else { // longer list: room for the scrollbar
            float scalefactor = getResources().getDisplayMetrics().density;

            // The 12-pixel right padding is a raw pixel value. scalefactor is computed but not
            // applied to it.
            channelList.setPadding(0, 0, (int) (12), 0);
            channelList.setScrollBarSize(8);
        }

        // With accessibility enabled a plain setSelection is used, so the selected row is not
        // offset from the top.
        if (accessibilityManager.isEnabled()) {
            channelList.setSelection(selPos);
        } else {
            // keep the selected row in the middle of the list
            channelList.setSelectionFromTop(selPos, (channelList.getHeight() / rowsPerPage) * (rowsPerPage / 2));
        }

        // The list needs focus so that D-pad events reach the key listener below.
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
                        // Any action that is not ACTION_DOWN is handled here as a release. Every
                        // release of a key not listed above is consumed, even when it does
                        // nothing.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            // key released
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                case KeyEvent.KEYCODE_H:
                                case KeyEvent.KEYCODE_DEL:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    // The back keys restore the channel that was playing when the
                                    // list opened and reload it, which discards the row that was
                                    // highlighted.
                                    channelIndex = previousChannel;
                                    updateCurrentGroup();
                                    loadChannel2();
                                    break;

                                case KeyEvent.KEYCODE_M:
                                case KeyEvent.KEYCODE_MENU:
                                    // When the menu button is disabled the release is dropped, and
                                    // the fall-through to the guide behaviour is skipped.
                                    if (!App.menuButtonEnabled) break;
                                    // fall through
                                case KeyEvent.KEYCODE_E:
                                case KeyEvent.KEYCODE_G:
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                case KeyEvent.KEYCODE_GUIDE:
                                case KeyEvent.KEYCODE_PROG_GREEN:
                                    // channelsLoaded is set on key down: it is true only when the
                                    // press had no repeats. So a short press opens the info
                                    // screen, and a held key takes the other branch.
                                    if (channelsLoaded) {
                                        if(parseSelectedChannel())showInfoScreen();
                                    } else {
                                        loadChannel();
                                    }
                                    return true;

                                case KeyEvent.KEYCODE_I:
                                case KeyEvent.KEYCODE_BUTTON_L1:
                                case KeyEvent.KEYCODE_INFO:
                                    loadChannel();
                                    return true;

                                case KeyEvent.KEYCODE_L:
                                case KeyEvent.KEYCODE_BUTTON_X:
                                case KeyEvent.KEYCODE_PROG_BLUE:
                                    showChannelList();
                                    return true;

                                case KeyEvent.KEYCODE_U:
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case 999999999:
                                    if (channelsLoaded) {
                                        showChannelList();
                                    } else if (loadChannelFields()) {
                                        // A channel with a "par" value needs a PIN unless a
                                        // "parentCode" file exists. The dialog is offered only
                                        // while frameCount is below 3, and beyond that the key
                                        // does nothing.
                                        if (!channelPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                            if (frameCount < 3) {
                                                showPinDialog(channelPar, Integer.parseInt(channelPos));
                                            }
                                        } else {
                                            // The flag is set before playArchive so that playback
                                            // goes to the external player.
                                            externalPlayer = true;
                                            statusText.setText("External player");
                                            playArchive(channelPos);
                                        }
                                    }
                                    return true;

                                case KeyEvent.KEYCODE_X:
                                    handleXKey();
                                    return true;

                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    if (channelsLoaded) {
                                        if (loadSelectedChannel()) {
                                            // The same PIN gate is applied to the highlighted
                                            // channel, using backupUrl and channelPosition as
                                            // filled by loadSelectedChannel.
                                            if (!backupUrl.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                                if (frameCount < 3) {
                                                    showPinDialog(backupUrl, Integer.parseInt(channelPosition));
                                                }
                                            } else if (currentChannelKey.equals("avi")) {
                                                playArchive(channelPosition);
                                            } else {
                                                loadChannel2();
                                                selectChannel(Integer.parseInt(channelPosition));
                                            }
                                        }
                                    } else {
                                        // When the press was held, A or a thumb button opens the
                                        // context menu. The menu is in favourites mode when the
                                        // selected row shows either favourite marker.
                                        // getSelectedView() may be null here, and unlike the
                                        // long-click path this one has no catch.
                                        isLongPress = true;
                                        if(channelList.getSelectedView().findViewById(R.id.eachFavItem).getVisibility() != View.VISIBLE
                                                && channelList.getSelectedView().findViewById(R.id.eachMenuFav).getVisibility() != View.VISIBLE){
                                            showMenu(false);
                                        } else {
                                            showMenu(true);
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
                                // When lastEpgId is "1", left and right switch groups and the
                                // channel keys page through the list. Otherwise the two roles are
                                // swapped.
                                if (lastEpgId.equals("1")) {
                                    // From group 1, moving back lands on -1 after the decrement.
                                    // selectGroup is left to wrap that value or treat it as the
                                    // end.
                                    if (currentGroup2 == 1) {
                                        currentGroup2 = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup2 - 1);
                                } else {
                                    scrollListPage(channelList, -rowsPerPage);
                                }
                                return true;

                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (lastEpgId.equals("1")) {
                                    selectGroup(channelList, channelAdapter, currentGroup2 + 1);
                                } else {
                                    scrollListPage(channelList, rowsPerPage);
                                }
                                return true;

                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_L2:
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                                if (lastEpgId.equals("1")) {
                                    scrollListPage(channelList, -rowsPerPage);
                                } else {
                                    if (currentGroup2 == 1) {
                                        currentGroup2 = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup2 - 1);
                                }
                                return true;

                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_BUTTON_R2:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                if (lastEpgId.equals("1")) {
                                    scrollListPage(channelList, rowsPerPage);
                                } else {
                                    selectGroup(channelList, channelAdapter, currentGroup2 + 1);
                                }
                                return true;

                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_PROG_RED:
                                // Outside the favourites group the key adds the channel, shows
                                // whether that worked, and steps down one row. Inside the
                                // favourites group it removes the channel instead.
                                if (!isFavourite) {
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
                                channelsLoaded = event.getRepeatCount() == 0;
                                return true;

                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_PROG_YELLOW:
                                // sortType only ever increases. Cycling through the sort orders is
                                // left to sortChannels.
                                sortType += 1;
                                sortChannels();
                                // The adapter keeps its own filtered copy, so after sorting it has
                                // to be refiltered before it shows the new order.
                                channelAdapter.refilter(channels, groups, currentGroup2, favorites);
                                channelAdapter.notifyDataSetChanged();
                                return true;

                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                // The list has to hold at least one row, or this selects position
                                // -1.
                                channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                return true;

                            case KeyEvent.KEYCODE_W:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                channelList.setSelection(0);
                                return true;

                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_BUTTON_START:
                                if (loadChannelFields()) {
                                    if (!channelPar.isEmpty() && !FileStorage.fileExists("parentCode")) {
                                        if (frameCount < 3) {
                                            showPinDialog(channelPar, Integer.parseInt(channelPos));
                                        }
                                    } else {
                                        externalPlayer = true;
                                        statusText.setText("External player");
                                        playArchive(channelPos);
                                    }
                                }
                                return true;

                            default:
                                // Every other key press is consumed, so unhandled keys never reach
                                // ListView.
                                return true;
                        }// keycode events
                }

                // At the first row, Up jumps to the last row, and at the last row, Down jumps to
                // the first. Only key down triggers this, so a single press does not wrap twice.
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


        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view2,
                                    int position, long id) {
                // The row item's string form is parsed again as JSON for each field. The chName
                // and chUrl results are discarded.
                String noteText = parent.getAdapter().getItem(position).toString();
                String chNr = HttpJsonUtil.parseJsonObject(noteText).optString("chNr");
                HttpJsonUtil.parseJsonObject(noteText).optString("chName");
                HttpJsonUtil.parseJsonObject(noteText).optString("chUrl");
                final String pos = HttpJsonUtil.parseJsonObject(noteText).optString("pos");
                final String par = HttpJsonUtil.parseJsonObject(noteText).optString("par");
                currentChannelKey = chNr;

                // When the PIN attempts are used up, the click shows a locked message instead of
                // silently doing nothing as the key path does.
                if (!par.isEmpty() && !FileStorage.fileExists("parentCode")) {
                    if (frameCount < 3) {
                        showPinDialog(par, Integer.parseInt(pos));
                    } else {
                        showMessage("Channel locked!");
                    }
                } else {
                    if (chNr.equals("avi")) {
                        playArchive(pos);
                    } else {
                        loadChannel2();
                        // pos must be numeric, or parseInt throws. The channel is loaded first and
                        // then selected by its position.
                        selectChannel(Integer.parseInt(pos));
                    }
                }
            }
        });


        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view2, int position, long id) {
                isLongPress = true;
                // getSelectedView() or the marker views can be null on touch input. The exception
                // falls back to the plain menu.
                try {
                    if(channelList.getSelectedView().findViewById(R.id.eachFavItem).getVisibility() == View.VISIBLE
                            || channelList.getSelectedView().findViewById(R.id.eachMenuFav).getVisibility() == View.VISIBLE){
                        showMenu(true);
                    }else {
                        showMenu(false);
                    }
                } catch (NullPointerException e){
                    Logger.logError(e);
                    showMenu(false);
                }
                return true;
            }
        });

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The previous row's clipped EPG text is restored before another row is marked.
                if (ellipsizedEpgView != null) {
                    ellipsizedEpgView.setEllipsize(TextUtils.TruncateAt.END);
                }

                if (view != null) {
                    currentEpgView = view.findViewById(R.id.eachMenuEPG);// find EPG elem
                    mainHandler.removeCallbacks(epgScrollRunnable);

                    // Only a second EPG line that is actually ellipsized starts the scroll, after
                    // 600 ms so that quick scrolling through the list does not trigger it. Any
                    // pending scroll for the previous row is cancelled first.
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
                // When focus leaves the list, the current EPG text is clipped again so it does not
                // keep scrolling while hidden.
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
     * The long toast is created from the application context, not the activity, and is kept
     * separate from the toast field.
     */
    private void showStatus(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

}
