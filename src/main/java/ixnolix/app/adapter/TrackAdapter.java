/*
 * Feeds a track picker list: an "Audio" header followed by the audio tracks. Only when subtitle
 * tracks exist does it add a "Text" header, those tracks and a "Disable" entry. Entries whose id
 * is "section" are headers, drawn with header_audio and not selectable; all others use line_audio.
 * getItem reads the current audio and subtitle keys from FullscreenActivity's static fields each
 * time it runs, so the highlight follows whatever those fields hold when rows are bound.
 */
package ixnolix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ixnolix.app.FullscreenActivity;
import ixnolix.app.R;
import ixnolix.app.common.App;
import ixnolix.app.common.Channel;

public class TrackAdapter extends BaseAdapter {
    private final ArrayList<Channel> items = new ArrayList<>();
    /**
     * Local copies of the selected track keys. getItem refreshes them, and getView compares them
     * with each entry's id.
     */
    private String audioTag = FullscreenActivity.audioTrackKey;
    private String subtitleTag = FullscreenActivity.subtitleTrackKey;

    public TrackAdapter(ArrayList<Channel> audioTracks, ArrayList<Channel> subtitleTracks) {
        items.add(new Channel("Audio", "section"));
        items.addAll(audioTracks);
        if(subtitleTracks.size() > 0) {
            items.add(new Channel("Text", "section"));
            items.addAll(subtitleTracks);
            // Disable carries the id "3-off", which the highlight check recognises by its "off"
            // substring.
            items.add(new Channel("Disable","3-off"));
        }
    }

    public Channel getItem(int i) {
        audioTag = FullscreenActivity.audioTrackKey;
        subtitleTag = FullscreenActivity.subtitleTrackKey;
        return items.get(i);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // return the total number of view types. this value should never change
        // at runtime
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // return a value between 0 and (getViewTypeCount - 1)
        return (getItem(position).getId().equals("section")) ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers return false here, so the list does not treat them as clickable.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The view type selects the layout. ListView only passes back a convertView of the same
        // type, so a reused view already has the matching layout.
        switch (this.getItemViewType(position)) {
            case 0:
                if (convertView == null)
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_audio, parent, false);
                break;
            case 1:
                if (convertView == null)
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                break;
            default:
                if (convertView == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                } else {
                    view = convertView;
                }
        }

        Channel item = getItem(position);
        switch(this.getItemViewType(position))
        {
            case 0:
                if(item.getName().contains("Audio")) {
                    view.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_audio_strong);
                } else {
                    view.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_subtitles_bubble);
                }
                break;
            case 1:
                ((TextView) view.findViewById(R.id.audioItem)).setText(item.getName());
                // An entry is highlighted when its id equals the current audio or subtitle key.
                // When the subtitle key is null, the entry whose id contains "off" is highlighted
                // as well. All other entries get the default secondary text colour, which also
                // resets recycled rows.
                if(item.getId().equals(audioTag) || item.getId().equals(subtitleTag)) {
                    ((TextView) view.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, R.color.epgYellow));
                } else if(subtitleTag==null && item.getId().contains("off")) {
                    ((TextView) view.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, R.color.epgYellow));
                } else {
                    ((TextView) view.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.appContext, android.R.color.secondary_text_dark));
                }
                break;
        }

        return view;
    }
}
