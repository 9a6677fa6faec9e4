/*
 * Puts saved favourites into a channel list so that they show up as a "Favourites" group. Index 0
 * of the result holds an array of group objects; each group's "pos" gives the index where it
 * begins, and the favourites are appended after the last channel. The passed array is changed in
 * place and returned; with no favourites it comes back untouched.
 */
package ixnolix.app.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesMerger {

    public static JSONArray mergeFavourites(JSONArray localChannels, JSONArray localFavourites) {
        Logger.logMessage("Preload Favourites");
        JSONArray groupList;

        if (localFavourites.length() == 0) {
            return localChannels;
        }
        // Example with three channels [a,b,c] and no group list: the loop shifts them to
        // [a,a,b,c], index 0 becomes the group list, Channels gets pos 0 and Favourites gets pos
        // 3, the index of c.
        JSONObject favouritesGroup = new JSONObject();
        // Without an existing group list, one is created holding "Channels" and "Favourites", and
        // the channels move up one place to make room for it at index 0.
        if (localChannels.optJSONArray(0) == null) {
            // append fav group on top
            groupList = new JSONArray();
            JSONObject channelsGroup = new JSONObject();
            try {
                // Walks from the end so that no element is overwritten before it has been copied
                // up.
                for (int i = localChannels.length(); i > 0; i--) {
                    localChannels.put(i, localChannels.opt(i - 1));
                }
                channelsGroup.put("name", "Channels");
                channelsGroup.put("pos", 0);
                favouritesGroup.put("name", "Favourites");
                favouritesGroup.put("pos", localChannels.length() - 1);
                favouritesGroup.put("new", true);
                groupList.put(0, channelsGroup);
                groupList.put(1, favouritesGroup);
                localChannels.put(0, groupList);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        } else {
            groupList = localChannels.optJSONArray(0);
            try {
                favouritesGroup.put("name", "Favourites");
                // With an existing group list, pos is the last index before the appended
                // favourites.
                favouritesGroup.put("pos", localChannels.length() - 1);
                favouritesGroup.put("new", true);
                groupList.put(groupList.length(), favouritesGroup);
                localChannels.put(0, groupList);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        // add favourites
        for (int i = 0; i < localFavourites.length(); i++) {
            JSONObject favObj = localFavourites.optJSONObject(i);
            try {
                favObj.put("pos", localChannels.length());
                favObj.put("favPos", i + 1);
                localChannels.put(localChannels.length(), favObj);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return localChannels;
    }
}
