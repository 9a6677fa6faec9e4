/*
 * Shows each channel group as a numbered row with its name, an icon and a channel count. A group's
 * size is derived from the pos values of neighbouring groups, and for the last group from the
 * total passed to the constructor. For the counts to come out positive, pos values must be numeric
 * and ascending in list order.
 */
package ixnolix.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ixnolix.app.R;

public class GroupAdapter extends BaseAdapter implements ListAdapter {
    private JSONArray groups;
    private final Activity activity;
    /**
     * Total number of channel entries, used only to size the last group.
     */
    private final int totalChannels;

    public GroupAdapter(Activity context,JSONArray gr,int total) {
        activity = context;
        groups = gr;
        totalChannels = total;
    }

    @Override
    public int getCount() {
        if(groups.length()==0) {
            return 0;
        } else {
            return groups.length();
        }
    }

    @Override
    public JSONObject getItem(int pos) {
        if(groups.length()==0) {
            return null;
        } else {
            return groups.optJSONObject(pos);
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
            view = activity.getLayoutInflater().inflate(R.layout.line_group, parent,false);

            holder = new ViewHolder();

            holder.numberText = view.findViewById(R.id.eachGroupNo);
            holder.icon = view.findViewById(R.id.eachGroupPicon);
            holder.nameText = view.findViewById(R.id.eachGroupName);
            holder.sizeText = view.findViewById(R.id.eachGroupSize);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject item = getItem(position);

        String name = item.optString("name");
        String pos = item.optString("pos");
        Integer number = (position+1);
        Integer size;

        // number is the 1-based row index, so getItem(number) is the next group. With pos values
        // "0" and "10" and a total of 25, the sizes come out as 10 and 15. Integer != int unboxes,
        // so the comparison is by value.
        if(number != getCount()) {
            size = Integer.parseInt(getItem(number).optString("pos")) - Integer.parseInt(pos);
        } else {
            size = totalChannels - Integer.parseInt(pos);
        }

        holder.numberText.setText(Integer.toString(number));
        // Only the exact name "Favourites" gets the favourite icon; every other group uses the
        // generic one.
        if(name.equals("Favourites")) {
            holder.icon.setImageDrawable(activity.getDrawable(R.drawable.ic_fav_active));
        } else {
            holder.icon.setImageDrawable(activity.getDrawable(R.drawable.groups));
        }
        holder.nameText.setText(name);
        holder.sizeText.setText(Integer.toString(size)+" Channels");

        return view;
    }

    private static class ViewHolder {
        TextView numberText;
        ImageView icon;
        TextView nameText;
        TextView sizeText;
    }
}
