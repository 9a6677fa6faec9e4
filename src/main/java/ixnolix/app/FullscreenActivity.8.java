package ixnolix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.a1.d_2;
import com.google.android.exoplayer2.a1.f_2;
import com.google.android.exoplayer2.source.c0;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.ui.g_2;
import com.google.android.exoplayer2.upstream.j;
import com.squareup.picasso.t;
import com.squareup.picasso.x;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.adapter.EpgAdapter;
import ixnolix.app.epg.LocalEpg;
import ixnolix.app.common.Channel;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;
import ixnolix.app.common.VideoUrlResolver;

public class FullscreenActivity extends Activity {

    public static String selectedChannel = null;
    public static String epgUrl = "";
    public static String channelName2 = "";
    public static String channelFilter = "";
    private String appName;

    private LinearLayout channelPanel;
    private LinearLayout favouriteButton;
    private TextView channelNumberText, channelNameText, channelTitleView, statusText, arcDateText, clockText;
    private ImageView channelIcon, channelIcon2;
    private ProgressBar loadingBar, loadingBar2;
    private ListView epgList, audioList, channelList;

    private RelativeLayout chanMenuOuter;
    private RelativeLayout overlayLayout;
    private ScrollView scrollView;

    private LinearLayout arcPanel;
    private LinearLayout arcLayout;
    private LinearLayout arcInfoPanel;
    private LinearLayout arcToolPanel;
    private LinearLayout bottomBar;
    private Toast toast;

    private String channelTitle;
    private String channelName;
    private String channelPos;
    private String channelUrl;

    private String categoryName;

    private String channelNumber;
    private String channelPar;
    private Integer selectedIndex;

    private String epgId;
    private String epgTitle;
    private String epgDescription;
    private String epgStart;
    private String epgStop;
    private String epgGenre;
    private String playlistUrl;
    private String playlistName;

    private Handler mainHandler, delayHandler;
    private boolean infoBarVisible = false;
    private boolean arcLoaded = false;
    private boolean playing;

    private int channelCount;
    private int groupCount;
    private int channelIndex;
    private int previousChannel;
    private int frameCount;
    private int epgPosition;
    private int playerState;
    private String recentName;
    private String logoUrl;
    private String logoUrlAlt;
    private String archiveId;
    private int arcValue;
    private int bufferCount;
    private int currentGroup2;

    private JSONArray channels, groups;
    private JSONArray favorites = new JSONArray();
    private JSONObject channelInfo;
    private JSONObject currentChannelInfo;
    private JSONObject epgRequest = new JSONObject();

    private Long archiveTime;
    private Uri streamUri;
    private g_2 playerView;
    private j.a dataSourceFactory;
    private t0 player;
    private d_2 trackSelector;
    private f_2.a trackInfo;
    private d0 mediaSource;
    private d0 subtitleTrackGroups;
    private ArrayList<Channel> audioTracks;

    private ArrayList<Integer> modeIds;
    private Display.Mode[] displayModes;
    private Display display;
    private Display.Mode currentMode;
    private int currentModeIndex;
    private Runnable messageRunnable;
    private Runnable modeSwitchRunnable;
    private Runnable autoSwitchTask;
    private Runnable hideRunnable;

    public class SourceGroup {
        public Uri[] uris;
        public String[] names;
    }

    private SourceGroup buildSourceGroup(int channelIndex) {
        ArrayList<String> uriList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        // Index 0 of channels holds the group list, so channel entries start at 1.
        for (int u = 1; u < channels.length(); u++) {
            JSONObject channel = channels.optJSONObject(u);
            String group = channel.optString("gr");
            String chNr = channel.optString("chNr");
            String chUrl = channels.optJSONObject(u).optString("chUrl");
            String selectedGroup = channels.optJSONObject(channelIndex).optString("gr");
            // Only "avi" entries join the list, and never YouTube or VK links;
            // launchExternalPlayer applies the same filter before it calls this.
            if (chNr.equals("avi") && !chUrl.contains("youtube.com") && !chUrl.contains("youtu.be") && !chUrl.contains("vk.com") && !chUrl.contains("vkontakte.com")) {
                // An entry matches when its "gr" equals the group of the chosen channel. A chosen
                // channel with no group collects only the other ungrouped entries.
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
        // Both arrays are filled in the same order, so uris[a] and names[a] always describe the
        // same entry.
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


    private AsyncTask infobarTask = new EpgSingleTask("infobar");
    private AsyncTask loadTask = new ChannelLoadTask();
    private AsyncTask refreshTask = new EpgScheduleTask();

    private com.google.android.gms.analytics.j tracker;

    private boolean autoPlay2;

    private void loadAudioPref() {
        updatePlayPos();
        // The saved audio choice is per app name. Without the file, selectedChannel is cleared.
        if (FileStorage.fileExists("audio-" + appName)) {
            selectedChannel = FileStorage.readFile("audio-" + appName);
        } else {
            selectedChannel = null;
        }
    }

    private void openPrivacyPolicy() {
        com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
        event.d("Launch");
        event.c("Policy");
        tracker.H0(event.a());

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
            String[] resolved = VideoUrlResolver.resolveVkUrl(url);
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
        new Intent("android.intent.action.VIEW");
        if (videoId != null && !videoId.isEmpty() && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("tvportal-one.example") || host.contains("tvportal-two.example"))) {
            com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
            event.d("Launch");
            event.c("Youtube");
            tracker.H0(event.a());

            intent.putExtra("VIDEO_ID", videoId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        } else {
            com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
            event.d("Launch");
            event.c("Player");
            tracker.H0(event.a());

            if (chNr.equals("avi") && !url.contains("youtube.com") && !url.contains("youtu.be") && !url.contains("vk.com") && !url.contains("vkontakte.com")) {
                SourceGroup sourceGroup = buildSourceGroup(Integer.parseInt(index));
                Uri[] uris = sourceGroup.uris;
                String[] names = sourceGroup.names;
                // With more than 500 entries the list extras are left off, and the player receives
                // only the single uri and title.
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

    private String getAudioTrackId(Integer position) {
        return ((Channel) audioList.getAdapter().getItem(position)).getId();
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // A task cancelled before it starts skips the fetch. AsyncTask calls onCancelled
            // instead of onPostExecute for cancelled tasks, so the list is not repopulated.
            if (isCancelled()) {
                return Boolean.TRUE;
            } else {
                fetchEpgArchive2();
                return Boolean.TRUE;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            populateEpgList(epgList);

            arcDateText.setVisibility(View.VISIBLE);
        }
    }

    private void buildEpgParams() {
        ArrayList<String> usedIds = new ArrayList<>();
        JSONObject singleInfo = new JSONObject();
        StringBuilder urlParams = new StringBuilder();
        for (int i = 1; i < channels.length(); i++) {
            String channniId = channels.optJSONObject(i).optString("chNr");
            // Ids already held in LocalEpg.schedules and the markers "ext", "avi" and "live" are
            // not requested. Each kept id adds "list[]=<id>&", e.g. ids 5 and 7 give
            // "list[]=5&list[]=7&".
            if (!usedIds.contains(channniId) && !LocalEpg.schedules.has(channniId) && !channniId.equals("ext") && !channniId.equals("avi") && !channniId.equals("live")) {
                try {
                    String encodedId = URLEncoder.encode(channniId, "UTF-8");
                    usedIds.add(encodedId);
                    urlParams.append("list[]=").append(encodedId).append("&");

                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }

        if (FileStorage.fileExists("favList")) {
            // Favourites can name channels outside the current list, so their ids are appended to
            // the same query.
            favorites = HttpJsonUtil.parseJsonArray(FileStorage.readFile("favList"));

            for (int i = 0; i < favorites.length(); i++) {
                String channniId = favorites.optJSONObject(i).optString("chNr");
                if (!usedIds.contains(channniId) && !LocalEpg.schedules.has(channniId) && !channniId.equals("ext") && !channniId.equals("avi") && !channniId.equals("live")) {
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

        // With no ids to request, epgRequest keeps whatever parameters it held before.
        if (usedIds.size() > 0) {
            try {
                epgRequest.put("urlParameters", urlParams.toString());
                epgRequest.put("epgId", epgId);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void loadChannelInfo() {
        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            channelInfo = LocalEpg.getSchedule(channelNumber);
            // An empty schedule object leaves the EPG view as it was.
            if (channelInfo.length() != 0) {
                loadEpgView();
            }
        } else {
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            // The previous schedule task is cancelled first, so only the most recent request
            // updates the view.
            refreshTask = new EpgScheduleTask().execute();
        }
    }

    private void buildAudioTracks() {
        if (trackInfo != null) {
            // Tracks are built once per stream; a non-empty list means they are already present.
            if (audioTracks.size() <= 0) {
                // Audio is read from renderer index 1, so at least two renderers are required.
                if (trackInfo.c() > 1) {
                    mediaSource = trackInfo.f(1);
                    for (int i = 0; i < mediaSource.b; i++) {
                        c0 trackGroup = mediaSource.a(i);

                        for (int j = 0; j < trackGroup.b; j++) {
                            String language = trackGroup.a(j).B;
                            // The mime prefix is trimmed for display, e.g. "audio/ac3" becomes
                            // "ac3".
                            String codec = trackGroup.a(j).j.replace("audio/", "").replace("vnd.", "");
                            String name;
                            Integer channels = trackGroup.a(j).w;
                            // "und", "Non" and empty language tags count as unknown. Multichannel
                            // tracks (more than 2 channels) then show the codec instead, and the
                            // rest get a numbered label.
                            if (language != null && !language.equals("und") && !language.equals("Non") && !language.equals("")) {
                                if (channels > 2) {
                                    language = language + " " + codec;
                                }
                                name = language.toUpperCase();
                            } else if (channels > 2) {
                                name = codec.toUpperCase();
                            } else {
                                name = "Audio " + (i + j + 1);
                            }

                            // The id "1-i-j" records renderer 1, group i and track j.
                            // getAudioTrackId hands it back for the selected row.
                            audioTracks.add(new Channel(name, "1-" + i + "-" + j));
                        }
                    }
                }
            }

        }

    }

    private void resolveStreamUri() {
        String resolution;
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNumber.equals("avi")) {
            // The resolution is the text after "res=" up to the next "&", e.g. "...&res=720&x=1"
            // gives "720".
            if (channelUrl.contains("res=")) {
                String tmp = channelUrl.split("res=")[1];
                resolution = tmp.split("&")[0];
            } else {
                resolution = "";
            }
            String videoUrl = VideoUrlResolver.resolveYoutubeUrl(channelUrl, resolution);
            streamUri = Uri.parse(videoUrl);
        } else if (channelUrl.contains("youtube.tvportal-one.example/li") || channelUrl.contains("youtube.tvportal-two.example/li")) {
            // The video id is the text after "urlid=" up to the next "&". It is rebuilt as a
            // youtube.com watch url for the resolver.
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
                // Any other url is played as given.
                streamUri = Uri.parse(channelUrl);
            }
        }
    }

    private void showConnecting() {
        applyPendingChanges();
        initPlayer();

        // The second loading bar is shown only while the overlay is hidden.
        if (overlayLayout.getVisibility() == View.GONE) {
            if (loadingBar2.getVisibility() == View.GONE) {
                loadingBar2.setVisibility(View.VISIBLE);
            }
        }

        statusText.setText(getResources().getText(R.string.connecting));
    }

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
                // Same pattern as loadChannelInfo: only the latest infobar request is kept
                // running.
                infobarTask = new EpgSingleTask("infobar").execute();
            }

        }
    }

    private void updateChannelCount() {
        if (channels != null) {
            // At least one channel besides the group list at index 0 is required. Otherwise the
            // counts keep their previous values.
            if (channels.length() > 1) {
                channelCount = channels.length() - 1;
                groups = channels.optJSONArray(0);
                groupCount = groups.length();
            }

        }

    }

    private void scrollUp(ListView scrollList) {

        // Channels whose schedule is already held locally do not page through archive days, so
        // bufferCount stays unchanged.
        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            return;
        }
        bufferCount--;

        // bufferCount stays between -arcValue and 0. Zero is the current schedule and each
        // negative step goes one day further back into the archive. Past the lower bound it is
        // clamped and nothing is reloaded.
        if (bufferCount < arcValue * -1) {
            bufferCount = arcValue * -1;
        } else {
            updateRefreshTime();
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new ChannelLoadTask().execute();
        }

    }

    private void loadChannelData() {
        JSONObject json_list = channels.optJSONObject(channelIndex);
        groups = channels.optJSONArray(0);

        String group = "All";
        if (json_list != null) {
            String groupName = json_list.optString("gr");
            if (!groupName.isEmpty()) {
                group = groupName;
            }
            channelPos = json_list.optString("pos");
            categoryName = json_list.optString("favPos");

            channelName = json_list.optString("chName");
            if (channelName.isEmpty()) {
                channelName = "No name";
            }
            channelUrl = json_list.optString("chUrl");
            if (channelUrl.isEmpty()) {
                channelUrl = "Empty_URL";
            }
            channelNumber = json_list.optString("chNr");
            if (channelNumber.isEmpty()) {
                // An empty "chNr" is treated as "ext". That skips EPG loading in loadInfobar and
                // the id-based icon lookup.
                channelNumber = "ext";
            }
            channelPar = json_list.optString("par");
            recentName = json_list.optString("agent");
            logoUrl = json_list.optString("logo");
            logoUrlAlt = json_list.optString("logoSmall");
            archiveId = json_list.optString("chArc");

        } else {
            // Defaults used when channelIndex does not point at a JSON object; they match the
            // per-field fallbacks above.
            channelPos = "0";
            categoryName = "";
            channelName = "No name";
            channelUrl = "Empty_URL";
            channelNumber = "ext";
            channelPar = "";
            recentName = "";
            logoUrl = "";
            logoUrlAlt = "";
            archiveId = "";
        }
        try {
            // When "chArc" is missing or not a number, including an empty string, the archive
            // depth defaults to 15 steps.
            arcValue = Integer.parseInt(archiveId);
        } catch (NumberFormatException e) {
            arcValue = 15;
        }

        // A favourite position, when present, replaces the plain position number and shows the
        // favourite button.
        if (!categoryName.isEmpty()) {
            channelNumberText.setText(categoryName);
            favouriteButton.setVisibility(View.VISIBLE);
        } else {
            channelNumberText.setText(channelPos);
            favouriteButton.setVisibility(View.GONE);
        }
        channelNameText.setText(channelName);

        x request;
        // The channel id is matched with its quotes, so "5" matches "\"5\"" but not "\"15\"". Ids
        // listed in channelName2 get the large icon set and ids in epgUrl get the normal one.
        if (channelName2.contains("\"" + channelNumber + "\"") && !channelNumber.equals("ext")) {
            request = t.g().k("https://img.tvportal-two.example/icons_hi/" + channelNumber + ".png");
            request.g();
            request.e(channelIcon);
        } else if (epgUrl.contains("\"" + channelNumber + "\"") && !channelNumber.equals("ext")) {
            request = t.g().k("https://img.tvportal-two.example/icons/" + channelNumber + ".png");
            request.g();
            request.e(channelIcon);
        } else {
            // Without a known id, the entry's own logo is used, or the bundled "ext" drawable when
            // the logo is blank.
            if (logoUrl != null && logoUrl.trim().length() != 0) {
                request = t.g().k(logoUrl);
                request.g();
                request.e(channelIcon);
            } else {
                request = t.g().i(R.drawable.ext);
                request.g();
                request.e(channelIcon);
            }
        }

        channelTitleView.setText(group + " - " + channelUrl);
        resolveStreamUri();
    }

    private void switchChannel() {
        hideConnecting();
        // Pending auto-switch and hide callbacks are removed first, so an earlier channel's timers
        // cannot fire after the switch.
        mainHandler.removeCallbacks(autoSwitchTask);
        delayHandler.removeCallbacks(hideRunnable);
        hideExitConfirm();
        toast.cancel();

        JSONObject json = channels.optJSONObject(channelIndex);
        String par;
        if (json != null) {
            par = json.optString("par");
        } else {
            par = "";
        }
        // The lock applies only while no parent code is stored. After frameCount reaches 3 the
        // channel is refused and selection falls back to index 1, the first channel.
        if (!par.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
            if (frameCount < 3) {
                showPinDialog(par, channelIndex);
            } else {
                showMessage("Channel locked!");
                channelIndex = 1;
                currentGroup2 = 0;
            }
        } else {
            updateCurrentGroup();

            addRecentChannel();

            showMenu2();
            // Selecting the current channel again without autoPlay2 only posts the delayed message
            // after 4 seconds. autoPlay2 is cleared afterwards, so it affects a single switch.
            if (channelIndex == previousChannel && !autoPlay2) {
                mainHandler.postDelayed(messageRunnable, 4000L);
            } else {
                showControls();
            }
            autoPlay2 = false;
        }

    }

    private void scrollDown(ListView scrollList) {

        // Same rule as scrollUp: locally held schedules do not page.
        if (LocalEpg.schedules != null && LocalEpg.schedules.has(channelNumber)) {
            return;
        }
        bufferCount++;

        // Returning to 0 leaves the archive, hides the archive date and reloads the current
        // schedule. Going above 0 is clamped without a reload.
        if (bufferCount == 0) {
            arcDateText.setVisibility(View.GONE);
            loadChannelInfo();
        } else if (bufferCount > 0) {
            bufferCount = 0;
        } else {
            updateRefreshTime();
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new ChannelLoadTask().execute();
        }

    }

    private int findEpgIndex(EpgAdapter epgAdapter, long currentTime) {
        int selectedIndex = 0;

        for (int i = 0; i < epgAdapter.getCount(); i++) {
            JSONObject epgItem = epgAdapter.getItem(i);

            try {
                // In archive mode (archiveTime not 0) the programme whose start equals archiveTime
                // is chosen. Otherwise the first programme that has not yet ended is chosen. Items
                // with unparsable times are skipped, and index 0 is returned when nothing matches.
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

    private void releasePlayer() {
        if (player != null) {
            // Subtitle output is detached before the player is released. The player and selector
            // references are then cleared so the next initPlayer builds fresh ones.
            playerView.getSubtitleView().k(null);
            clearErrorState();

            player.y0();
            player = null;
            trackSelector = null;
        }
    }

    private void resetLayout() {
        arcInfoPanel.setVisibility(View.GONE);
        arcDateText.setVisibility(View.GONE);
        arcToolPanel.setVisibility(View.GONE);
        // arcLoaded decides whether the channel menu is closed or returned to the archive channel
        // list. It is always reset at the end.
        if (!arcLoaded) {
            chanMenuOuter.setVisibility(View.GONE);
        } else {
            epgList.setVisibility(View.GONE);
            channelPanel.setVisibility(View.VISIBLE);
            arcLayout.setVisibility(View.VISIBLE);
            arcPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }
        // When the info bar is showing, the channel is reloaded after the layout reset.
        if (infoBarVisible) {
            loadChannel();
        }
        arcLoaded = false;
    }

    private String formatDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // The pattern gives the abbreviated weekday followed by month/day, in the device locale.
        String date = DateFormat.format("EEE MM/dd", calendar).toString();
        return date;
    }
}
