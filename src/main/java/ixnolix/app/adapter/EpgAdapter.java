/*
 * Lists one channel's programme guide from the parallel JSON arrays epg, start and stop, with
 * times in epoch seconds. For each row it sets the time text, the title colour, a timer mark and
 * an archive icon. The constructor records the current time once and decides once whether the
 * channel is archivable, and getItem and getView both rely on those values. Highlights and
 * upcoming tests are therefore relative to when the adapter was built. getItem packs one index of
 * the three arrays into a single reused object, which getView reads straight away.
 */
package ixnolix.app.adapter;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;
import ixnolix.app.common.Logger;

public class EpgAdapter extends BaseAdapter implements ListAdapter {
    private final Activity activity;
    private JSONObject channelData,cachedEntry;
    private JSONArray archiveGroups;
    private String channelId;
    private String currentTitle;
    private String channelNo;
    /**
     * Epoch seconds taken at construction and not updated by this class.
     */
    long now;
    /**
     * These fields, like currentTitle, hold the row most recently bound by getView, not any fixed
     * position.
     */
    private int startTime,stopTime;
    private String channelUrl;
    private boolean showDay;
    private JSONObject timers;
    /**
     * Start time of the programme to highlight; zero means the programme running now is
     * highlighted. It is unboxed in getView, so a null value throws there.
     */
    private Long selectedStart;
    private Boolean archivable;

    public EpgAdapter(Activity context, JSONObject epg, JSONArray groups, String chId, String chUrl, Boolean day, String chNr, JSONObject tim, String filter, Long sel) {
        cachedEntry = new JSONObject();
        now = System.currentTimeMillis()/1000;

        activity = context;
        channelData = epg;
        archiveGroups = groups;
        channelId = chId;
        channelUrl = chUrl;
        showDay=day;
        channelNo = chNr;
        timers = tim;
        selectedStart = sel;
        archivable = false;

        // A non-empty filter marks the channel archivable without checking any groups. Otherwise,
        // the first group whose check string occurs in the URL and whose channels text contains
        // the quoted chId sets archivable and returns. With no match, archivable stays false.
        if(filter.isEmpty()) {
            for (int i = 0; i < groups.length(); i++) {
                JSONArray check = groups.optJSONObject(i).optJSONArray("check");
                String channels = groups.optJSONObject(i).optString("channels");
                for (int j = 0; j < check.length(); j++) {
                    // Both tests are substring checks. A check value matches anywhere inside the
                    // channel URL, and the channel id must appear in double quotes inside
                    // the group's "channels" string.
                    if(channelUrl.contains(check.optString(j)) && channels.contains("\""+chId+"\"")) {
                        archivable = true;
                        return;
                    } else {
                        archivable = false;
                    }
                }
            }
        } else {
            archivable = true;
        }
    }

    @Override
    public int getCount() {
        // getItem reads start and stop at the same index as epg, and a missing start or stop array
        // makes that call throw.
        if(channelData.optJSONArray("epg")==null) {
            return 0;
        } else if(channelData.optJSONArray("epg").length()==0) {
            return 0;
        } else {
            return channelData.optJSONArray("epg").length();
        }
    }

    /**
     * Compares against the construction-time now. optInt gives 0 for a missing or non-numeric
     * start, and such a row is never upcoming.
     */
    public boolean isUpcoming(int pos) {
        if(getItem(pos)!=null) {
            if( now < getItem(pos).optInt("start") ) {
                return true;
            } else {
                return false;
            }
        } return false;
    }

    @Override
    public JSONObject getItem(int pos) {
        if(channelData.optJSONArray("epg")==null) {
            return null;
        } else if(channelData.optJSONArray("epg").length()==0) {
            return null;
        } else {
            // The same cachedEntry is overwritten on each call, so a caller that keeps an earlier
            // result sees it change. arc copies the constructor's archivable flag into every item.
            try {
                cachedEntry.put("epg",channelData.optJSONArray("epg").optString(pos));
                cachedEntry.put("start",channelData.optJSONArray("start").optString(pos));
                cachedEntry.put("stop",channelData.optJSONArray("stop").optString(pos));
                cachedEntry.put("arc",archivable);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            return cachedEntry;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.line_arc, parent,false);

            holder = new ViewHolder();

            holder.titleText = view.findViewById(R.id.eachArcTime);
            holder.timerItem = view.findViewById(R.id.eachTimerItem);
            holder.epgText = view.findViewById(R.id.eachArcEPG);
            holder.rewindIcon = view.findViewById(R.id.eachArcRewind);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject item = getItem(position);

        if (item != null) {
            currentTitle = item.optString("epg");
            startTime = item.optInt("start");
            stopTime = item.optInt("stop");
            Boolean showArchive = false;

            // Seconds are multiplied by 1000L so the product is computed as a long.
            // SimpleDateFormat uses the default time zone and locale.
            Date startDate = new Date(startTime * 1000L);
            Date stopDate = new Date(stopTime * 1000L);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            String stopText = timeFormat.format(stopDate);

            // Programmes starting today show start and stop times. Programmes on other days show
            // weekday, month/day and start time when showDay is set; otherwise they use the same
            // start-stop text as today.
            if (DateUtils.isToday(startDate.getTime())) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String formattedDate = sdf.format(startDate);
                holder.titleText.setText(formattedDate+" - "+stopText);
            } else if (showDay) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MM/dd HH:mm");
                String formattedDate = sdf.format(startDate);
                holder.titleText.setText(formattedDate);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String formattedDate = sdf.format(startDate);
                holder.titleText.setText(formattedDate+" - "+stopText);
            }

            holder.epgText.setText(currentTitle);
            // The selected colour goes to the row whose start equals selectedStart. When
            // selectedStart is zero, it goes to the programme whose start and stop bracket now,
            // inclusive at both ends. Both comparisons unbox the Long, so they compare values.
            if(selectedStart!=0 && selectedStart==startTime) {
                holder.epgText.setTextColor(activity.getResources().getColor(R.color.epgSelected));
            } else if(selectedStart==0 && now>=startTime && now<=stopTime) {
                holder.epgText.setTextColor(activity.getResources().getColor(R.color.epgSelected));
            } else {
                holder.epgText.setTextColor(activity.getResources().getColor(R.color.epgYellow));
            }

            // Don't check for timers unnecessarily
            if(timers.toString().contains("\"" + channelNo + "\"")) {
                if(timers.optString(channelNo).contains("\"" + startTime + "\"")) {
                    holder.timerItem.setVisibility(View.VISIBLE);
                } else {
                    holder.timerItem.setVisibility(View.GONE);
                }
            }

            // With the groups unchanged since construction, the rewind icon appears only for
            // programmes that have started on an archivable channel. A future programme fails the
            // startTime<=now test in every iteration. The labeled break leaves both loops on the
            // first match.
            if(!archivable || startTime>now) {
                groupLoop:
                for (int i = 0; i < archiveGroups.length(); i++) {
                    JSONArray check = archiveGroups.optJSONObject(i).optJSONArray("check");
                    String channels = archiveGroups.optJSONObject(i).optString("channels");
                    for (int j = 0; j < check.length(); j++) {
                        if(channelUrl.contains(check.optString(j)) && channels.contains("\""+channelId+"\"") && startTime<=now) {
                            showArchive = true;
                            break groupLoop;
                        } else {
                            showArchive = false;
                        }
                    }
                }
            } else {
                showArchive = true;
            }
            if(showArchive) {
                holder.rewindIcon.setVisibility(View.VISIBLE);
            } else {
                holder.rewindIcon.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * Child views of one line_arc row, stored in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView titleText;
        View timerItem;
        TextView epgText;
        ImageView rewindIcon;
    }
}
