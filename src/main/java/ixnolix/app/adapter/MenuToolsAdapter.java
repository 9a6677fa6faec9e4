/*
 * Supplies a fixed list of seven menu rows, each drawn as an icon plus a label from one row
 * layout. The constructor picks the wording of the second row once, and getView later reads that
 * wording back to choose between the add and remove favourite icons. The fourth row's label does
 * not come from the item array; it is rebuilt on every bind from the stored "chSortType" value, so
 * it follows that stored value whenever the list redraws.
 */
package ixnolix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ixnolix.app.R;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;

public class MenuToolsAdapter extends BaseAdapter {

    private final String[] items;

    public MenuToolsAdapter(boolean inFavouriteGroup, boolean channelIsFavourite) {
        // The second row reads "Add Favourite" only when neither flag is set, and either flag
        // alone switches it to "Remove Favourite". The order of this array fixes the positions
        // that getView's switch maps to icons.
        items = new String[]{"Info", !inFavouriteGroup && !channelIsFavourite ? "Add Favourite" : "Remove Favourite",
                "EPG", "Sort" , "All channels", "Groups", "External Player"};
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only once for
        // each inflated row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.line_menu_tools, parent, false);
            holder = new ViewHolder();

            holder.icon = convertView.findViewById(R.id.menuToolsPicon);
            holder.text = convertView.findViewById(R.id.menuToolsItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String text = getItem(position);

        // Icons are chosen by position, not by text, so reordering the item array means updating
        // this switch too. Positions 0 to 6 each set an icon, so a recycled view gets a new
        // drawable for every row in the list.
        switch (position) {
            case 0:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_info));
                break;

            case 1:
                // Matches the lowercased text against "add", which of the two labels the
                // constructor can choose appears only in "Add Favourite".
                if (text.toLowerCase().contains("add")) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_fav_add));
                } else {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_fav_remove));
                }
                break;

            case 2:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_epg));
                break;

            case 3:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_sort));
                break;

            case 4:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_all_channels));
                break;

            case 5:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_group));
                break;

            case 6:
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.appContext,R.drawable.ic_ext_player2));
                break;
        }

        // The sort row shows the stored sort mode in place of the array text: 0 gives "Sort A-Z",
        // 1 gives "Sort Z-A", 2 gives "Unsort", and an empty stored value gives plain "Sort".
        if (position == 3){
            if (!FileStorage.readFile("chSortType").isEmpty()){
                int sortType = Integer.parseInt(FileStorage.readFile("chSortType"));

                if (sortType == 0) {
                    holder.text.setText("Sort A-Z");
                } else if (sortType == 1) {
                    holder.text.setText("Sort Z-A");
                } else if (sortType == 2) {
                    holder.text.setText("Unsort");
                }
            } else {
                holder.text.setText("Sort");
            }
        } else {
            holder.text.setText(text);
        }

        return convertView;
    }

    /**
     * Caches the icon and label views of one inflated row, so a rebind does not look them up
     * again.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
