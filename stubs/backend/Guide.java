// Stand-in for the programme guide behind the back end's EPG scripts (get_epg_multi.php,
// get_epg_single.php, get_epg_schedule.php, get_epg_archive.php) and its XMLTV file: the
// programmes of data/guide.xml laid from midnight yesterday to midnight after tomorrow; the XMLTV
// file holds only the channels marked xmltv="yes".
package backend;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Guide {
    static class Programme {
        long start, stop;
        String title, desc;
    }

    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, List<Programme>> programmes = new LinkedHashMap<>();
    private final StringBuilder unlisted = new StringBuilder();
    private final List<String> inXmltv = new ArrayList<>();

    /** Lays each channel's programmes, in file order and round again, over three local days. */
    Guide(File file, long nowMillis) throws Exception {
        Calendar day = midnight(nowMillis / 1000);
        day.add(Calendar.DAY_OF_MONTH, -1);
        long from = day.getTimeInMillis() / 1000;
        day.add(Calendar.DAY_OF_MONTH, 3);
        long to = day.getTimeInMillis() / 1000;
        NodeList channels = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("channel");
        for (int i = 0; i < channels.getLength(); i++) {
            Element channel = (Element) channels.item(i);
            NodeList cycle = channel.getElementsByTagName("programme");
            List<Programme> list = new ArrayList<>();
            for (long start = from; start < to && cycle.getLength() > 0; ) {
                for (int j = 0; j < cycle.getLength() && start < to; j++) {
                    Element e = (Element) cycle.item(j);
                    Programme p = new Programme();
                    p.start = start;
                    p.stop = start + Long.parseLong(e.getAttribute("minutes")) * 60;
                    p.title = e.getAttribute("title");
                    p.desc = e.getAttribute("desc");
                    list.add(p);
                    start = p.stop;
                }
            }
            names.put(channel.getAttribute("id"), channel.getAttribute("name"));
            programmes.put(channel.getAttribute("id"), list);
            if (channel.getAttribute("xmltv").equals("yes")) inXmltv.add(channel.getAttribute("id"));
            // A listing has a start as the file gives it, not a time: XMLTV carries it as it is.
            NodeList listings = channel.getElementsByTagName("listing");
            for (int j = 0; j < listings.getLength(); j++) {
                Element e = (Element) listings.item(j);
                unlisted.append("  <programme start=\"").append(xml(e.getAttribute("start"))).append("\" channel=\"")
                        .append(xml(channel.getAttribute("id"))).append("\">\n    <title>").append(xml(e.getAttribute("title")))
                        .append("</title>\n  </programme>\n");
            }
        }
    }

    private static Calendar midnight(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Index of the programme on air at time t, or -1. */
    private static int onAir(List<Programme> list, long t) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).start <= t && t < list.get(i).stop) return i;
        }
        return -1;
    }

    /** get_epg_multi.php: per field an object keyed by channel id; "empty" when none is on air. */
    String multi(List<String> ids, long now) {
        StringBuilder start1 = new StringBuilder(), start2 = new StringBuilder(), stop2 = new StringBuilder(), epg1 = new StringBuilder();
        for (String id : ids) {
            List<Programme> list = programmes.get(id);
            int i = list == null ? -1 : onAir(list, now);
            if (i < 0) continue;
            Programme p = list.get(i);
            long nextStop = i + 1 < list.size() ? list.get(i + 1).stop : p.stop;
            String sep = start1.length() == 0 ? "" : ",";
            start1.append(sep).append(BackendServer.q(id)).append(':').append(p.start);
            start2.append(sep).append(BackendServer.q(id)).append(':').append(p.stop);
            stop2.append(sep).append(BackendServer.q(id)).append(':').append(nextStop);
            epg1.append(sep).append(BackendServer.q(id)).append(':').append(BackendServer.q(p.title));
        }
        return "{\"start1\":{" + start1 + "},\"start2\":{" + start2 + "},\"stop2\":{" + stop2 + "},\"epg1\":{" + epg1
                + "},\"empty\":\"" + (start1.length() == 0) + "\"}";
    }

    /** get_epg_single.php: now and next of the channel, found by id or else by name; {} if none. */
    String single(String id, String name, long now) {
        List<Programme> list = programmes.get(id);
        if (list == null) {
            for (Map.Entry<String, String> e : names.entrySet()) {
                if (e.getValue().equals(name)) list = programmes.get(e.getKey());
            }
        }
        int i = list == null ? -1 : onAir(list, now);
        if (i < 0) return "{}";
        Programme p = list.get(i);
        Programme next = i + 1 < list.size() ? list.get(i + 1) : null;
        return "{\"epg1\":" + BackendServer.q(p.title) + ",\"epg2\":" + BackendServer.q(next == null ? "" : next.title)
                + ",\"start1\":" + p.start + ",\"start2\":" + p.stop + ",\"stop2\":" + (next == null ? p.stop : next.stop)
                + ",\"description\":" + BackendServer.q(p.desc) + "}";
    }

    /** get_epg_schedule.php and get_epg_archive.php: the programmes starting on t's local day. */
    String day(String id, long t) {
        List<Programme> list = programmes.get(id);
        if (list == null) return "{}";
        Calendar c = midnight(t);
        long from = c.getTimeInMillis() / 1000;
        c.add(Calendar.DAY_OF_MONTH, 1);
        long to = c.getTimeInMillis() / 1000;
        StringBuilder start = new StringBuilder(), stop = new StringBuilder(), epg = new StringBuilder(), desc = new StringBuilder();
        for (Programme p : list) {
            if (p.start < from || p.start >= to) continue;
            String sep = start.length() == 0 ? "" : ",";
            start.append(sep).append(p.start);
            stop.append(sep).append(p.stop);
            epg.append(sep).append(BackendServer.q(p.title));
            desc.append(sep).append(BackendServer.q(p.desc));
        }
        return "{\"start\":[" + start + "],\"stop\":[" + stop + "],\"epg\":[" + epg + "],\"desc\":[" + desc + "]}";
    }

    /** The guide of the channels marked for it, as XMLTV. */
    String xmltv() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (Map.Entry<String, String> e : names.entrySet()) {
            if (!inXmltv.contains(e.getKey())) continue;
            x.append("  <channel id=\"").append(xml(e.getKey())).append("\">\n    <display-name>").append(xml(e.getValue()))
                    .append("</display-name>\n  </channel>\n");
        }
        for (Map.Entry<String, List<Programme>> e : programmes.entrySet()) {
            if (!inXmltv.contains(e.getKey())) continue;
            for (Programme p : e.getValue()) {
                x.append("  <programme start=\"").append(f.format(new Date(p.start * 1000))).append("\" stop=\"")
                        .append(f.format(new Date(p.stop * 1000))).append("\" channel=\"").append(xml(e.getKey())).append("\">\n")
                        .append("    <title>").append(xml(p.title)).append("</title>\n");
                if (!p.desc.isEmpty()) x.append("    <desc>").append(xml(p.desc)).append("</desc>\n");
                x.append("  </programme>\n");
            }
        }
        return x.append(unlisted).append("</tv>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
