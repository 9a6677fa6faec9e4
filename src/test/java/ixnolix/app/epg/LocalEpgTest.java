package ixnolix.app.epg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ixnolix.app.HostTest;
import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LocalEpgTest extends HostTest {

    private static JSONObject programme(String channel, long start, long stop, String title) throws Exception {
        return new JSONObject().put("channel", channel).put("start", String.valueOf(start))
                .put("stop", String.valueOf(stop)).put("title", title).put("desc", title + " story");
    }

    @Test
    public void readsTheGuideFileIntoNowAndNextPerChannel() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray file = new JSONArray()
                .put(programme("101", now - 7200, now - 3600, "Morning"))
                .put(programme("101", now - 3600, now + 600, "News"))
                .put(programme("101", now + 600, now + 600, "Weather"))
                .put(programme("101", now + 1800, now + 3600, "Sport"))
                // zero length now: it lasts until the next programme starts
                .put(programme("202", now - 60, now - 60, "Concert"))
                .put(programme("202", now + 900, now + 2700, "Charts"))
                .put(programme("303", now - 3600, now - 1800, "Over"));
        FileStorage.writeFile("epgData", file.toString());

        LocalEpg.read("epgData");
        LocalEpg.generateMulti();

        JSONObject news = LocalEpg.getSingle("101");
        assertEquals("News", news.optString("epg1"));
        assertEquals("News story", news.optString("description"));
        assertEquals(now - 3600, news.optLong("start1"));
        assertEquals("Weather", news.optString("epg2"));
        assertEquals(now + 600, news.optLong("start2"));
        // the next programme has no length, so it runs until the one after it starts
        assertEquals(now + 1800, news.optLong("stop2"));

        JSONObject concert = LocalEpg.getSingle("202");
        assertEquals("Concert", concert.optString("epg1"));
        assertEquals(now + 900, concert.optLong("start2"));
        assertEquals("Charts", concert.optString("epg2"));

        assertFalse(LocalEpg.getSingle("303").has("epg1"));
        JSONObject multi = LocalEpg.getMulti(null);
        assertEquals("Concert", multi.optJSONObject("epg1").optString("202"));

        JSONObject schedule = LocalEpg.getSchedule("202");
        assertEquals(now + 900, schedule.optJSONArray("stop").optLong(0));
        assertEquals(now + 2700, schedule.optJSONArray("stop").optLong(1));
    }
}
