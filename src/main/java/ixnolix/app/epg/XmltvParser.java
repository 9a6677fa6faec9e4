/*
 * Reads an XMLTV guide with a pull parser in a single pass. Programmes are converted and streamed
 * straight into the private file "epgData" as a JSON array of flat objects, in the layout
 * LocalEpg.read consumes. Channel elements are collected into the static channelIds map, which is
 * returned. readChannel, readProgramme, readText and skipElement each leave the parser on the
 * closing tag of the element they handled, so the loops that call them can continue with next().
 */
package ixnolix.app.epg;

import android.content.Context;
import android.util.JsonWriter;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ixnolix.app.common.App;
import ixnolix.app.common.Logger;

public class XmltvParser {
    // We don't use namespaces
    private static final String ns = null;

    public static JSONObject parse(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in, null);
            // Moves to the root element, which readFeed requires to be tv.
            parser.nextTag();
            return readFeed(parser);
        } catch (XmlPullParserException | IOException e) {
            Logger.logError(e);
        }
        // Null means the XML or the I/O failed.
        return null;
    }

    private static String getAttribute(XmlPullParser parser, String attribute) {
        String result;
        try {
            // An absent attribute yields null rather than "", which readProgramme's date parsing
            // treats as a failure.
            result = parser.getAttributeValue(null, attribute);
        } catch (IndexOutOfBoundsException e) {
            Logger.logError(e);
            result = "";
        }
        return result;
    }

    private static void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "channel");
        String channelId = getAttribute(parser, "id");
        String displayName = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            // If a channel has several display-name children, the last one wins.
            if (name.equals("display-name"))
                displayName = readDisplayName(parser);
            else
                skipElement(parser);
        }
        try {
            channelIds.put(displayName, channelId);
        } catch (JSONException e) {
            Logger.logError(e);
        }
    }

    /**
     * Display name to channel id of the guide being read; each readFeed starts it anew, and a
     * later channel with the same display name overwrites the id.
     */
    private static JSONObject channelIds = new JSONObject();

    // Streams every programme into the "epgData" file and returns the display-name to channel id map.
    private static JSONObject readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        Logger.logMessage("readFeed");
        channelIds = new JSONObject();
        // MODE_PRIVATE replaces any existing epgData, so each feed overwrites the previous guide.
        FileOutputStream fos = App.appContext.openFileOutput("epgData", Context.MODE_PRIVATE);
        FileWriter fw = new FileWriter(fos.getFD());
        BufferedWriter bw = new BufferedWriter(fw);
        JsonWriter jsonWriter = new JsonWriter(bw);
        jsonWriter.beginArray();
        // A root other than tv throws XmlPullParserException, which parse logs before returning
        // null.
        parser.require(XmlPullParser.START_TAG, ns, "tv");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("channel")) {
                readChannel(parser);
            } else if (name.equals("programme")) {
                JSONObject programme = readProgramme(parser);
                // Programmes whose times could not be parsed come back null and are dropped.
                if (programme != null) {
                    jsonWriter.beginObject();
                    jsonWriter.name("channel");
                    jsonWriter.value(programme.optString("channel"));
                    jsonWriter.name("start");
                    // start and stop are written as numbers in epoch seconds.
                    jsonWriter.value(programme.optLong("start"));
                    jsonWriter.name("stop");
                    jsonWriter.value(programme.optLong("stop"));
                    jsonWriter.name("title");
                    jsonWriter.value(programme.optString("title"));
                    if (programme.has("sub-title")) {
                        jsonWriter.name("sub-title");
                        jsonWriter.value(programme.optString("sub-title"));
                    }
                    if (programme.has("desc")) {
                        jsonWriter.name("desc");
                        jsonWriter.value(programme.optString("desc"));
                    }
                    jsonWriter.endObject();
                }
            } else {
                skipElement(parser);
            }
        }
        jsonWriter.endArray();
        // Closing the JsonWriter first flushes its buffered output through the BufferedWriter to
        // the file descriptor before the underlying streams are closed.
        jsonWriter.close();
        bw.close();
        fw.close();
        fos.close();
        return channelIds;
    }

    private static String readDisplayName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "display-name");
        String title = readText(parser);
        // This confirms readText left the parser on the closing tag; a display-name containing
        // child elements fails here.
        parser.require(XmlPullParser.END_TAG, ns, "display-name");

        return title;
    }

    // Parses a programme element. Title, sub-title and desc are read,
    // other tags are skipped.
    private static JSONObject readProgramme(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "programme");
        JSONObject retval = new JSONObject();
        String channel = getAttribute(parser, "channel");
        String startString = getAttribute(parser, "start");
        String stopString = getAttribute(parser, "stop");
        // Defaults for missing children; empty sub-title and desc are left out of the result
        // below.
        String title = "No Title";
        String sub_title = "";
        String desc = "";
        Long start;
        Long stop;
        // Expects fourteen digits, a space and a numeric zone offset such as +0100; the
        // millisecond result is divided by 1000, so 1500 ms becomes 1 s.
        DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
        try {
            start = sdf.parse(startString).getTime() / 1000L;
            stop = sdf.parse(stopString).getTime() / 1000L;
        } catch (ParseException | NullPointerException e) {
            Logger.logError(e);
            // The parser is still on the programme start tag, which skipElement requires, so the
            // whole element is consumed and readFeed resumes at the next sibling.
            skipElement(parser);
            return null;
        }
        try {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if (name.equals("title"))
                    title = readText(parser);
                else if (name.equals("sub-title"))
                    sub_title = readText(parser);
                else if (name.equals("desc"))
                    desc = readText(parser);
                else
                    skipElement(parser);
            }
        } catch (XmlPullParserException e) {
            Logger.logError(e);
            return null;
        }
        try {
            retval.put("channel", channel);
            retval.put("start", start);
            retval.put("stop", stop);
            retval.put("title", title);
            // Keys are added only when non-empty, so readFeed's has() checks write them only when
            // present.
            if (!sub_title.isEmpty()) retval.put("sub-title", sub_title);
            if (!desc.isEmpty()) retval.put("desc", desc);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return retval;
    }

    // Extracts the text content of the current element.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // When text follows, nextTag moves to the closing tag; for an empty element next() has
        // already landed on it and "" is returned.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
    // if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
    // finds the matching END_TAG (as indicated by the value of "depth" being 0).
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser must be positioned on the start tag of the element being skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: for <a><b/></a>, depth goes 1, then 2 at <b>, 1 at </b>, and 0 at </a>, leaving
        // the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
