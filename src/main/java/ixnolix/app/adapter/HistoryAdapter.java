/*
 * Lists history entries as single text rows, using each map key as the row id. The entries are
 * taken from the map in its iteration order at construction. Entries added to or removed from the
 * map afterwards do not appear in the list.
 */
package ixnolix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ixnolix.app.R;

public class HistoryAdapter extends BaseAdapter {
    private final ArrayList<Map.Entry<Integer, String>> entries = new ArrayList<>();

    public HistoryAdapter(Map<Integer, String> map) {
        entries.addAll(map.entrySet());
    }

    public Map.Entry<Integer, String> getItem(int i) {
        return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the map key, so ids follow the keys rather than positions.
        return entries.get(i).getKey();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            // Only a null convertView inflates line_history; a reused row just has its text
            // replaced.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_history, parent, false);
        }

        Map.Entry<Integer,String> item = getItem(position);
        ((TextView) view.findViewById(R.id.historyItem)).setText(item.getValue());

        return view;
    }
}
