/*
 * Backs a channel list with rows built from JSON channel objects. The full channel array is first
 * cut down to one group's slice or, for filter 0, to the entries without a favPos. The constructor
 * and refilter both run filterChannels and keep the result in channels, which getCount, getItem
 * and getView read. refilter also stores the filter so that getView numbers rows the same way.
 * Each row joins its channel with lookups held from construction: EPG maps keyed by chNr, icon
 * lists, favourites, timers and archive groups. setEpgData swaps only the EPG maps, so rows pick
 * up the change the next time they are bound.
 */
package ixnolix.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.R;
import ixnolix.app.common.Logger;

public class ChannelAdapter extends BaseAdapter implements ListAdapter {
    private final Activity activity;
    private JSONArray channels;
    private JSONObject epgData;
    private final JSONArray archiveGroups;
    private final JSONArray favourites;
    private final JSONObject timers;
    private int groupFilter;
    /**
     * Text searched for a channel number wrapped in double quotes. A hit here selects hi-res icon
     * URLs, and this list is checked before iconChannels.
     */
    private final String hiResChannels;
    private final String iconChannels;

    public ChannelAdapter(Activity context, JSONArray ch, JSONArray gr, String icons, String hiRes, JSONObject epg, int filter, JSONArray arc, JSONArray fav, JSONObject rec) {
        activity = context;
        iconChannels = icons;
        hiResChannels = hiRes;
        epgData = epg;
        archiveGroups=arc;
        favourites=fav;
        timers = rec;
        groupFilter = filter;

        channels = filterChannels(ch, gr, filter, fav);
    }

    /**
     * Replaces the filtered list and returns it. This method sends no change notification to the
     * list.
     */
    public JSONArray refilter(JSONArray ch, JSONArray gr, int filter, JSONArray fav) {
        groupFilter = filter;
        channels = filterChannels(ch, gr, filter, fav);
        return channels;
    }

    /**
     * The pos values in gr are read as indices into ch. The slice copied runs from the entry after
     * a group's pos up to and including the next group's pos. For example, with 25 channels and
     * groups at pos "0" and "10", filter 1 copies indices 1 to 10, and filter 2, the last group,
     * copies 11 to 24. Filter 0 copies indices 1 to 24 but leaves out any entry whose favPos is
     * set.
     */
    private JSONArray filterChannels(JSONArray ch, JSONArray gr, int filter, JSONArray fav) {
        JSONArray filteredChannels = new JSONArray();
        int startPos=0;
        int endPos=0;
        int numGroups = 0;
        if(gr!=null) {
            numGroups = gr.length();
        }

        if(filter==0) {
            startPos = 0;
            endPos = ch.length()-1;
        } else {
            // Filter values are 1-based group numbers. A pos that is missing or not numeric makes
            // parseInt throw NumberFormatException. A filter above zero with a null gr throws
            // NullPointerException.
            startPos = Integer.parseInt(gr.optJSONObject(filter-1).optString("pos"));
            if(filter!=numGroups) {
                endPos = Integer.parseInt(gr.optJSONObject(filter).optString("pos"));
            } else {
                endPos = ch.length()-1;
            }
        }
        // Shifting both bounds by one skips the entry at the start pos itself and includes the one
        // at the end pos.
        startPos++;
        endPos++;

        for(int i=startPos;i<endPos;i++) {
            String favPos = "";
            // A missing entry leaves favPos empty, so it still passes the filter-0 test.
            if(ch.optJSONObject(i)!=null) {
                favPos = ch.optJSONObject(i).optString("favPos");
            }
            if(filter==0) {
                if(favPos.isEmpty()) {
                    filteredChannels.put(ch.optJSONObject(i));
                }
            } else {
                filteredChannels.put(ch.optJSONObject(i));
            }
        }

        return filteredChannels;
    }

    @Override
    public int getCount() {
        if(channels.length()==0) {
            return 0;
        } else {
            return channels.length();
        }
    }

    @Override
    public JSONObject getItem(int pos) {
        // Out-of-range positions give null from optJSONObject, and getView then returns the row
        // without changing it.
        if(channels.length()==0) {
            return null;
        } else {
            return channels.optJSONObject(pos);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setEpgData(JSONObject epg) {
        epgData = epg;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.line_chan, parent,false);

            holder = new ViewHolder();

            holder.numberText = view.findViewById(R.id.eachMenuNo);
            holder.favMarker= view.findViewById(R.id.eachMenuFav);
            holder.icon = view.findViewById(R.id.eachMenuPicon);
            holder.iconText = view.findViewById(R.id.eachMenuPiconText);
            holder.nameText = view.findViewById(R.id.eachMenuName);
            holder.favItem= view.findViewById(R.id.eachFavItem);
            holder.archiveItem= view.findViewById(R.id.eachArcItem);
            holder.timerItem= view.findViewById(R.id.eachTimerItem);
            holder.epgText = view.findViewById(R.id.eachMenuEPG);
            holder.leftText = view.findViewById(R.id.eachMenuLeft);
            holder.progress = view.findViewById(R.id.eachMenuProgress);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject item = getItem(position);

        if (item != null) {
            String number = "";
            String url = item.optString("chUrl");
            String epg = "";
            String start = "";
            String stop = "";
            String chNr = item.optString("chNr");
            String chUrl = item.optString("chUrl");
            String logo = item.optString("logo");
            String logoSmall = item.optString("logoSmall");
            String arc = item.optString("chArc");
            String favPos = item.optString("favPos");
            String origPos = "";

            // Inside a group the row shows the channel's own pos, and in the unfiltered list it
            // shows the 1-based row index. A set favPos replaces either one further down.
            if(groupFilter==0) {
                number = String.valueOf(position + 1);
            } else {
                number = item.optString("pos");
            }

            // origPos, when present, is preferred over pos as the key searched for in the timers
            // text.
            if(!item.optString("origPos").isEmpty()) {
                origPos = item.optString("origPos");
            } else {
                origPos = item.optString("pos");
            }

            // Rows with chNr "ext" skip the EPG lookup. A missing epg1, start1 or start2 map makes
            // optJSONObject return null, and the chained optString then throws. The catch logs it
            // and keeps whatever was read before the failure, so a channel with a title but no
            // start1 shows the title without any time left. The stop time is read from the start2
            // map.
            if(epgData!=null && !chNr.equals("ext")) {
                try {
                    epg = epgData.optJSONObject("epg1").optString(chNr);
                    start = epgData.optJSONObject("start1").optString(chNr);
                    stop = epgData.optJSONObject("start2").optString(chNr);
                } catch (NullPointerException e){
                    Logger.logError(e);
                }
            }
            // For "avi" rows the EPG text is the URL's last path segment with "watch?v=" removed,
            // so a URL ending in "/watch?v=abc" shows "abc". No progress is drawn for these rows.
            if(chNr.equals("avi")) {
                String[] urlParts = chUrl.split("/");
                epg = urlParts[urlParts.length-1].replace("watch?v=","");
            }

            String timeLeft = "";
            if(epg!=null && !epg.isEmpty() && !start.isEmpty() && !stop.isEmpty() && !chNr.equals("avi")) {
                // Current time in seconds, the unit that start and stop are compared in.
                // Long.parseLong throws if either of them is not a whole number.
                long startTime = System.currentTimeMillis()/1000;
                // Minutes left are rounded up, and the progress is the share of the duration
                // already elapsed. For example, a 60-minute programme with 15 minutes left shows
                // "+15" and 75%. A zero-minute duration divides by zero. A programme without a
                // start or stop time shows no time left.
                int minLeft = (int) Math.ceil((Long.parseLong(stop)-startTime)/60f);
                int duration = (int) (Long.parseLong(stop)-Long.parseLong(start))/60;
                timeLeft = "+"+Integer.toString(minLeft);
                int progress = Math.round(((float)(duration-minLeft)/duration)*100);
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(progress);
            } else {
                holder.progress.setVisibility(View.GONE);
                holder.progress.setProgress(0);
            }

            boolean showArchive = false;
            if(!favPos.isEmpty()) {
                holder.numberText.setText(favPos);
            } else {
                holder.numberText.setText(number);
            }
            holder.favMarker.setVisibility(View.GONE);
            holder.numberText.setVisibility(View.VISIBLE);

            // Icons are looked up in this order: hi-res list, standard list, logoSmall, logo, then
            // a fallback. In both lists, YouTube and VK URLs get a shared icon instead of one
            // named after chNr. Both lists are plain substring tests on the quoted chNr.
            if(hiResChannels.contains("\""+chNr+"\"")) {
                holder.iconText.setText("");
                if(chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    Picasso.get().load("https://img.channel-icons.example/icons_hi/small_hi/youtube.png")
                            .fit().into(holder.icon);
                } else if(chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    Picasso.get().load("https://img.channel-icons.example/icons_hi/small_hi/vk.png")
                            .fit().into(holder.icon);
                } else {
                    Picasso.get().load("https://img.channel-icons.example/icons_hi/small_hi/"+chNr+".png")
                            .fit().into(holder.icon);
                }
            } else if(iconChannels.contains("\""+chNr+"\"")) {
                holder.iconText.setText("");
                if(chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) {
                    Picasso.get().load("https://img.channel-icons.example/icons/small/youtube.png")
                            .fit().into(holder.icon);
                } else if(chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
                    Picasso.get().load("https://img.channel-icons.example/icons/small/vk.png")
                            .fit().into(holder.icon);
                } else {
                    Picasso.get().load("https://img.channel-icons.example/icons/small/"+chNr+".png")
                            .fit().into(holder.icon);
                }
            } else if(logoSmall!=null && !logoSmall.isEmpty() && logoSmall.trim().length() != 0) {
                holder.iconText.setText("");
                Picasso.get().load(logoSmall)
                        .error(R.drawable.ch_tvg_logo)
                        .fit().into(holder.icon);
            } else if(logo!=null && !logo.isEmpty() && logo.trim().length() != 0) {
                holder.iconText.setText("");
                Picasso.get().load(logo)
                        .error(R.drawable.ch_tvg_logo)
                        .fit().into(holder.icon);
            } else {
                // Cancelling any pending load on this ImageView keeps a request started for an
                // earlier channel in the recycled row from replacing the fallback drawable.
                Picasso.get().cancelRequest(holder.icon);
                holder.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ch_ext));
                try {
                    // The fallback text is the first two characters of chName. A name shorter than
                    // two characters throws, and the text is cleared.
                    holder.iconText.setText(item.optString("chName").substring(0, 2));
                } catch (StringIndexOutOfBoundsException e) {
                    holder.iconText.setText("");
                }
            }

            holder.nameText.setText(item.optString("chName"));

            // Substring test on the whole timers JSON text, so origPos matches anywhere it appears
            // as a quoted string, whether as a key or as a value.
            if(timers.toString().contains("\"" + origPos + "\"")) {
                holder.timerItem.setVisibility(View.VISIBLE);
            } else {
                holder.timerItem.setVisibility(View.GONE);
            }

            // A favourite matches only when both chUrl and chNr are equal, and rows carrying a
            // favPos never show the marker. The loop stops at the first match, which leaves the
            // marker visible.
            if(favourites.length()>0 && favPos.isEmpty()) {
                for (int i = 0; i < favourites.length(); i++) {
                    if (favourites.optJSONObject(i).optString("chUrl").equals(chUrl) && favourites.optJSONObject(i).optString("chNr").equals(chNr)) {
                        holder.favItem.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        holder.favItem.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.favItem.setVisibility(View.GONE);
            }

            // A non-empty chArc shows the archive marker directly. Otherwise a group qualifies
            // when any of its check strings occurs in the URL and its channels text holds the
            // quoted chNr. The break leaves only the inner loop, but showArchive is never reset,
            // so one match is enough. The local channels shadows the field inside this loop.
            if(arc.isEmpty()) {
                for (int i = 0; i < archiveGroups.length(); i++) {
                    JSONArray check = archiveGroups.optJSONObject(i).optJSONArray("check");
                    String channels = archiveGroups.optJSONObject(i).optString("channels");
                    for (int j = 0; j < check.length(); j++) {
                        if (url.contains(check.optString(j)) && channels.contains("\""+chNr+"\"")) {
                            showArchive = true;
                            break;
                        }
                    }
                }
            } else {
                showArchive = true;
            }
            if(showArchive) {
                holder.archiveItem.setVisibility(View.VISIBLE);
            } else {
                holder.archiveItem.setVisibility(View.GONE);
            }

            holder.epgText.setText(epg);
            holder.leftText.setText(timeLeft);
        }
        return view;
    }

    /**
     * Child views of one inflated line_chan row, looked up once and reused through the view tag.
     */
    private static class ViewHolder {
        TextView numberText;
        View favMarker;
        ImageView icon;
        TextView iconText;
        TextView nameText;
        View favItem;
        View archiveItem;
        View timerItem;
        TextView epgText;
        TextView leftText;
        ProgressBar progress;
    }
}
