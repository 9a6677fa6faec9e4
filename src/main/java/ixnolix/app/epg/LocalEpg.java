/*
 * Loads a per-channel programme guide from a JSON file in app storage and derives views of it.
 * read fills the shared schedules map, and generateMulti turns it into the shared multi map with
 * each channel's current and next programme. getMulti and getSingle only read multi, so
 * generateMulti must run after read before they return fresh data. getArchive and getSchedule walk
 * one channel's schedule into parallel start/stop/title arrays. All times are epoch seconds,
 * compared against lastUpdated, which each builder sets to the current time.
 */
package ixnolix.app.epg;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.Logger;

public class LocalEpg {
    /**
     * Epoch seconds of the latest generateMulti, getArchive or getSchedule run; generateMulti sets
     * it before its loop so every programme is tested against the same instant.
     */
    public static long lastUpdated = 0;

    /**
     * Channel id to a JSON array of programme objects in file order; read replaces it whole, and
     * the values inside are strings that optLong parses back to numbers.
     */
    public static JSONObject schedules = new JSONObject();

    /**
     * Channel id to a current/next summary, replaced whole by generateMulti; a channel with
     * nothing airing now maps to an empty object.
     */
    public static JSONObject multi = new JSONObject();

    // Builds the current and next programme for every channel.
    public static void generateMulti() {
        // The map is built locally and assigned to the field only at the end, so the field is
        // replaced in one step.
        JSONObject multi = new JSONObject();
        // With no schedules loaded, multi becomes empty and lastUpdated keeps its previous value.
        if (schedules.length() == 0) {
            LocalEpg.multi = multi;
            return;
        }
        Logger.logMessage("localEpg generateMulti");
        lastUpdated = System.currentTimeMillis() / 1000;
        Iterator<String> keys = schedules.keys();
        while (keys.hasNext()) {
            JSONObject epg = new JSONObject();
            String key = keys.next();
            JSONArray schedule = schedules.optJSONArray(key);
            for (int i = 0; i < schedule.length(); i++) {
                long start = schedule.optJSONObject(i).optLong("start");
                long stop = schedule.optJSONObject(i).optLong("stop");
                // A zero-length entry (for example start and stop both 0 because optLong defaults
                // a missing key) borrows the next programme's start as its stop; on the last entry
                // that lookup throws, is logged, and stop stays equal to start.
                if (stop == start) {
                    try {
                        stop = schedule.getJSONObject(i + 1).optLong("start");
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
                String title = schedule.optJSONObject(i).optString("title");
                String description = schedule.optJSONObject(i).optString("desc");
                long start1 = start;
                long stop1 = stop;
                long start2 = stop;
                long stop2;
                String epg2 = "End of Programming";
                // The next programme starts where the current one stops; if it too is zero-length
                // it ends at the programme after it, and with no next entry stop2 falls back to
                // stop while epg2 keeps its placeholder title.
                try {
                    stop2 = schedule.getJSONObject(i + 1).optLong("stop");
                    if (stop2 == stop) {
                        try {
                            stop2 = schedule.getJSONObject(i + 2).optLong("start");
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }
                    }
                    epg2 = schedule.getJSONObject(i + 1).optString("title");
                } catch (JSONException e) {
                    stop2 = stop;
                }
                String epg1 = title;
                // Example: now=1000, A{start 900, stop 900}, B{start 1100, stop 1200} gives
                // stop1=1100, so A matches with start1=900, start2=1100, stop2=1200, epg1=A's
                // title, epg2=B's title.
                if (lastUpdated >= start1 && lastUpdated <= stop1 && start1 > 0 && stop2 > 0) {
                    try {
                        epg.put("start1", start1);
                        epg.put("start2", start2);
                        epg.put("stop2", stop2);
                        epg.put("epg1", epg1);
                        epg.put("epg2", epg2);
                        epg.put("description", description);
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                    // Only the first programme covering now is kept.
                    break;
                }
            }
            try {
                // Every channel gets an entry, empty when no programme matched.
                multi.put(key, epg);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        LocalEpg.multi = multi;
    }

    public static JSONObject getArchive(String key) {
        Logger.logMessage("localEpg getArchive");
        lastUpdated = System.currentTimeMillis() / 1000;
        JSONObject retval = new JSONObject();
        try {
            retval.put("start", new JSONArray());
            retval.put("stop", new JSONArray());
            retval.put("epg", new JSONArray());
        } catch (JSONException e) {
            Logger.logError(e);
        }
        // key is expected to be a channel id loaded by read; each programme fills one index of the
        // three parallel arrays.
        JSONArray schedule = schedules.optJSONArray(key);
        for (int i = 0; i < schedule.length(); i++) {
            long start1 = schedule.optJSONObject(i).optLong("start");
            long stop1 = schedule.optJSONObject(i).optLong("stop");
            // A zero-length programme stretches to the next programme's start; the last entry
            // keeps stop equal to start.
            if (stop1 == start1) {
                try {
                    stop1 = schedule.getJSONObject(i + 1).optLong("start");
                } catch (JSONException e) {
                    stop1 = start1;
                    Logger.logError(e);
                }
            }
            String epg1 = schedule.optJSONObject(i).optString("title");
            retval.optJSONArray("start").put(start1);
            retval.optJSONArray("stop").put(stop1);
            retval.optJSONArray("epg").put(epg1);
        }
        return retval;
    }

    public static JSONObject getMulti(JSONObject retval) {
        Logger.logMessage("localEpg getMulti");
        if (retval == null) retval = new JSONObject();
        // The four maps are created only when start1 is absent, so a passed-in object must already
        // hold all four or none.
        if (!retval.has("start1")) {
            try {
                retval.put("start1", new JSONObject());
                retval.put("start2", new JSONObject());
                retval.put("stop2", new JSONObject());
                retval.put("epg1", new JSONObject());
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // With multi empty the caller gets its object back unchanged apart from any empty maps
        // added above.
        if (multi.length() == 0) return retval;
        Iterator<String> keys = multi.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject epg = multi.optJSONObject(key);
            try {
                // Output is field-major, e.g. retval.start1[channel]; epg2 and description from
                // multi are not copied.
                retval.optJSONObject("start1").put(key, epg.optLong("start1"));
                retval.optJSONObject("start2").put(key, epg.optLong("start2"));
                retval.optJSONObject("stop2").put(key, epg.optLong("stop2"));
                retval.optJSONObject("epg1").put(key, epg.optString("epg1"));
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return retval;
    }

    public static JSONObject getSchedule(String key) {
        Logger.logMessage("localEpg getSchedule");
        lastUpdated = System.currentTimeMillis() / 1000L;
        JSONObject retval = new JSONObject();
        try {
            retval.put("start", new JSONArray());
            retval.put("stop", new JSONArray());
            retval.put("epg", new JSONArray());
        } catch (JSONException e) {
            Logger.logError(e);
        }
        // Builds exactly the same arrays as getArchive, with the same zero-length handling.
        JSONArray schedule = schedules.optJSONArray(key);
        for (int i = 0; i < schedule.length(); i++) {
            long start1 = schedule.optJSONObject(i).optLong("start");
            long stop1 = schedule.optJSONObject(i).optLong("stop");
            if (stop1 == start1) {
                try {
                    stop1 = schedule.getJSONObject(i + 1).optLong("start");
                } catch (JSONException e) {
                    stop1 = start1;
                    Logger.logError(e);
                }
            }
            String epg1 = schedule.optJSONObject(i).optString("title");
            retval.optJSONArray("start").put(start1);
            retval.optJSONArray("stop").put(stop1);
            retval.optJSONArray("epg").put(epg1);
        }
        return retval;
    }

    public static JSONObject getSingle(String streamId) {
        Logger.logMessage("localEpg getSingle");
        // Returns null when streamId has no entry in multi.
        return multi.optJSONObject(streamId);
    }

    public static void read(String filename) {
        Logger.logMessage("localEpg read");
        JSONObject retval = new JSONObject();
        FileInputStream fis = null;
        FileReader fr = null;
        BufferedReader br = null;
        JsonReader reader = null;
        try {
            // The file is opened from the app's private storage through App.appContext.
            fis = App.appContext.openFileInput(filename);
            fr = new FileReader(fis.getFD());
            br = new BufferedReader(fr);
            reader = new JsonReader(br);
            // Expects a top-level array of flat objects; every value is read with nextString,
            // which JsonReader also accepts for numbers, so start and stop are stored as strings.
            reader.beginArray();
            // Declared outside the loop, so an object with no channel key is filed under the
            // previous object's channel, or under "" if it is the first.
            String channelId = "";
            while (reader.hasNext()) {
                JSONArray epg = new JSONArray();
                reader.beginObject();
                JSONObject inner = new JSONObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    String value = reader.nextString();
                    if (name.equals("channel")) {
                        channelId = value;
                    } else {
                        try {
                            inner.put(name, value);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }
                    }
                }
                // The first programme of a channel creates its array; later ones append, keeping
                // file order.
                if (!retval.has(channelId)) {
                    try {
                        retval.put(channelId, epg);
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
                retval.optJSONArray(channelId).put(inner);
                reader.endObject();
            }
            reader.endArray();
        } catch (IOException e) {
            Logger.logError(e);
        } finally {
            try {
                if (reader != null) reader.close();
                if (br != null) br.close();
                if (fr != null) fr.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
        }
        // Assigned even after an IOException, so a partially read file still replaces schedules;
        // multi is not refreshed until generateMulti runs.
        schedules = retval;
    }
}
