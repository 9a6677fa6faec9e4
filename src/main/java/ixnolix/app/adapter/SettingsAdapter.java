/*
 * Builds an ordered list of setting rows and renders each as a title, a current value and
 * left/right arrows. Each row is keyed by a pair of storage key and display title, with a list of
 * option labels. The constructor fills a LinkedHashMap, so the order of insertion becomes the row
 * order; some rows are added only on certain devices or when a stored value or flag is present.
 * Callers read the current index with savedValue, step through choices with optionCount, and
 * persist a choice with applyOption, which writes the option index under the row's key in
 * FileStorage; getView reads that same stored index to show the label.
 */
package ixnolix.app.adapter;

import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ixnolix.app.R;
import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;

public class SettingsAdapter extends BaseAdapter {

    /**
     * Snapshot of the map's entries taken at the end of the constructor; adapter positions index
     * into this list.
     */
    private ArrayList<Map.Entry<Pair, ArrayList>> entries = new ArrayList<>();
    private static class ViewHolder {
        TextView title, value;
        ImageView arrowLeft, arrowRight;
    }

    public SettingsAdapter(Display.Mode[] supportedModes, ArrayList<Integer> supportedRates) {
        ArrayList<String> bufferSizeOptions = new ArrayList<>();
        ArrayList<String> options = new ArrayList<>();

        LinkedHashMap<Pair, ArrayList> optionMap = new LinkedHashMap<>();

        Pair bufferTitlePair = Pair.create("bufferSize", "Buffer Size");

        // Adds twenty-one options from "0 ms" to "10000 ms" in 500 ms steps, so index i means i ×
        // 500 ms; index 5 is the "2500 ms" entry that is shown as "Default".
        for (int i = 0 ; i <= 20 ; i++){
            bufferSizeOptions.add(i, String.valueOf(i * 500) + " ms");
        }

        optionMap.put(bufferTitlePair, bufferSizeOptions);

        Pair zapTypePair = Pair.create("zapType", "Zapping Type");
        options.addAll(Arrays.asList("Black Screen", "Freeze Screen"));
        optionMap.put(zapTypePair, options);

        // A new list is needed after each put because the map holds a reference to the list
        // object, and further adds would otherwise change the previous row's options.
        options = new ArrayList<>();

        // With this row, the options start with "Default" at index 0 and "Auto" at index 1,
        // followed by one "<rate> Hz" label for each mode whose id is in supportedRates, in the
        // order of supportedModes. Stored index 2 therefore means the first listed mode.
        if ((Util.SDK_INT >= Build.VERSION_CODES.M || App.isFireTv) && supportedModes != null && supportedModes.length > 1) {
            Pair frameRatePair = Pair.create("frameRate", "Display Refresh Rate");
            options.addAll(Arrays.asList("Default", "Auto"));

            for (int i = 0 ; i < supportedModes.length; i++) {
                if (supportedRates.contains(supportedModes[i].getModeId()))
                    options.add(supportedModes[i].getRefreshRate() + " Hz");
            }

            optionMap.put(frameRatePair, options);
            options = new ArrayList<>();
        }

        Pair lrChangerTitlePair = Pair.create("lrButtonsInMenu", "L/R Buttons in Ch List");
        options.addAll(Arrays.asList("Quick Scroll", "Change Groups"));
        optionMap.put(lrChangerTitlePair, options);

        options = new ArrayList<>();

        if (App.isFireTv) {
            Pair ffrwButtonsTitlePair = Pair.create("ffrwButtonsInMenu", "FF/RW Buttons Control");
            options.addAll(Arrays.asList("Video Options", "Volume"));
            optionMap.put(ffrwButtonsTitlePair, options);
            options = new ArrayList<>();
        }

        // This row exists only when a menuButton value was saved before or App.menuButtonPressed is set.
        if (FileStorage.fileExists("menuButton") || App.menuButtonPressed) {
            Pair menuButtonTitlePair = Pair.create("menuButton", "|Menu| Button");
            options.addAll(Arrays.asList("Disabled", "Enabled"));
            optionMap.put(menuButtonTitlePair, options);
            options = new ArrayList<>();
        }

        Pair plistRefreshTitlePair = Pair.create("plistRefresh", "Reload Playlist On Start");
        // Uses App.refreshIntervals as the option list itself; when nothing is stored, both
        // savedValue and getView select the third option counted from its end.
        optionMap.put(plistRefreshTitlePair, App.refreshIntervals);
        ArrayList<String> autoStartOptions = new ArrayList<>();

        Pair autoStartPair = Pair.create("autoStart", "Autostart On Boot");
        autoStartOptions.addAll(Arrays.asList("Off", "On"));
        optionMap.put(autoStartPair, autoStartOptions);

        // An empty option list makes a row title-only: getView hides both arrows and the value
        // view.
        Pair privacyPolicyPair = Pair.create("privacyPolicy", "Privacy Policy");
        optionMap.put(privacyPolicyPair, new ArrayList<>());

        Pair infoMenuPair = Pair.create("infoMenu", "Device Info / Help");
        optionMap.put(infoMenuPair, new ArrayList<>());

        Pair appRestartPair = Pair.create("appRestart", "Reload Playlist");
        ArrayList<String> appRestartOptions = new ArrayList<>();

        // The Reload Playlist row gets the last load time as its only option, formatted "MM/dd
        // HH:mm" in the device's default time zone. When no time is stored, or the stored text is
        // not a number, the list stays empty and the row shows only its title.
        if (!FileStorage.readFile("plistTime").isEmpty()) {
            try {
                // Stored in seconds
                long ms = Long.valueOf(FileStorage.readFile("plistTime")) * 1000;
                Date date = new Date(ms);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                String parsedDate = sdf.format(date);

                appRestartOptions.add(0, parsedDate);
            } catch(NumberFormatException ignored) {}
        }

        optionMap.put(appRestartPair, appRestartOptions);

        entries.addAll(optionMap.entrySet());
    }

    @Override
    public Map.Entry<Pair, ArrayList> getItem(int position) {
        return entries.get(position);
    }

    public String settingKey(int position) {
        return getItem(position).getKey().first.toString();
    }

    /**
     * Returns the label of the chosen option for display, relabelling the 2500 ms buffer entry as
     * "Default" in the same way getView does. The stored value is the option index, so choosing
     * buffer option 5 writes "5".
     */
    public String applyOption(int position, int optionId){
        Map.Entry<Pair, ArrayList> entry = getItem(position);
        String key = entry.getKey().first.toString();
        String title = entry.getValue().get(optionId).toString();
        Integer optionCount = entry.getValue().size();

        if (key.contains("bufferSize")) {
            // Among the labels "0 ms" to "10000 ms", only "2500 ms" contains 2500.
            if(title.contains(String.valueOf(2500))){
                title = "Default";
            }
        }

        // Only rows with more than one option are persisted, so the single-value Reload Playlist
        // row and the title-only rows never write to storage.
        if (optionCount > 1) {
            FileStorage.writeFile(key, String.valueOf(optionId));
        }

        // In the menuButton row, index 1 is "Enabled", so the flag is set true only for that
        // choice.
        if (key.contains("menuButton")) {
            App.menuButtonEnabled = optionId == 1;
        }

        return title;
    }

    public Integer optionCount(int position) {
        return getItem(position).getValue().size();
    }

    /**
     * Returns the stored index. A stored value of 500 or more is read as milliseconds, so 2500
     * becomes index 5. A missing bufferSize gives 5, a missing plistRefresh the third option from
     * the end, and any other missing key gives 0.
     */
    public Integer savedValue(int position) {
        // Stays 0 when the stored text cannot be parsed as an integer.
        Integer result = 0;
        String key = entries.get(position).getKey().first.toString();

        if (!FileStorage.readFile(key).isEmpty()) {
            try {
                result = Integer.parseInt(FileStorage.readFile(key));
                if (result >= 500) {
                    result = result / 500;
                }
            } catch (NumberFormatException ignored) {}
        } else {
            if (key.equals("bufferSize")) {
                //Default value
                result = 5;
            } else if (key.equals("plistRefresh")) {
                // The option that getView shows with no stored value.
                result = entries.get(position).getValue().size() - 3;
            }
        }

        return result;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.line_settings, parent, false);
            holder = new ViewHolder();

            holder.title = convertView.findViewById(R.id.settingsItem);
            holder.value = convertView.findViewById(R.id.settingsValue);
            holder.arrowLeft = convertView.findViewById(R.id.settingsArrowLeft);
            holder.arrowRight = convertView.findViewById(R.id.settingsArrowRight);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map.Entry<Pair, ArrayList> entry = getItem(position);
        String key = entry.getKey().first.toString();
        String title = entry.getKey().second.toString();
        String value;

        holder.title.setText(title);

        // Three row layouts: several options show the value with arrows, a single option shows the
        // value without arrows, and no options show only the title.
        if (!entry.getValue().isEmpty()) {
            if (entry.getValue().size() > 1) {
                // Uses the same defaults as savedValue when nothing is stored, but takes a stored
                // number directly as the index without dividing by 500.
                Integer savedValue = 0;
                if (!FileStorage.readFile(key).isEmpty()) {
                    try {
                        savedValue = Integer.parseInt(FileStorage.readFile(key));
                    } catch (NumberFormatException ignored) {}
                } else {
                    if (key.equals("plistRefresh")) {
                        savedValue = entry.getValue().size() - 3;
                    } else if (key.equals("bufferSize")) {
                        //Default value
                        savedValue = 5;
                    }
                }

                // An index outside the list, such as a stored 2500 in the 21-entry buffer row,
                // ends up in the catch and shows the first option.
                try {
                    value = entry.getValue().get(savedValue).toString();
                } catch (IndexOutOfBoundsException e) {
                    value = entry.getValue().get(0).toString();
                }

                // Shows the 2500 ms buffer entry as "Default", matching the label returned by
                // applyOption.
                switch (key){
                    case "bufferSize":
                        if(value.contains(String.valueOf(2500))){
                            value = "Default";
                        }
                        break;
                    default:
                        break;
                }

                holder.value.setText(value);
                holder.arrowLeft.setVisibility(View.VISIBLE);
                holder.arrowRight.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);

            //Single value, no arrows
            } else {
                value = entry.getValue().get(0).toString();
                holder.value.setText(value);
                holder.arrowLeft.setVisibility(View.GONE);
                holder.arrowRight.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
            }
        } else {
            holder.arrowLeft.setVisibility(View.GONE);
            holder.arrowRight.setVisibility(View.GONE);
            holder.value.setVisibility(View.GONE);
        }
        return convertView;
    }
}
