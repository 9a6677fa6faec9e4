/*
 * Turns VK and YouTube page links into something a player can open. VK links go through the VK API
 * twice, first for video details and then for the owner's name, and give a {title, stream url}
 * pair. YouTube links give an HLS manifest URL or a single stream URL picked by height. Each
 * resolver has a fixed failure return instead of throwing for the lookup failures it checks.
 */
package ixnolix.app.common;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods to receive video stream url's of specific video hostings
 */

public class VideoUrlResolver {
    // split a "first-second-third" string and return one of its numbers
    public static Integer getSecondField(String key) {
        // Example: "12-34-56" gives 34; if there is no second field the result is 0, while a
        // non-numeric field throws.
        String[] fields = key.split("-");
        Integer field = 0;
        try {
            field = Integer.parseInt(fields[1]);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return field;
    }

    /**
     * Takes index 2 of the "-" split, so "12-34-56" gives 56; a missing field gives 0.
     */
    public static Integer getThirdField(String key) {
        String[] fields = key.split("-");
        Integer field = 0;
        try {
            field = Integer.parseInt(fields[2]);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return field;
    }

    /**
     * Takes index 0 of the "-" split, so "12-34-56" gives 12.
     */
    public static Integer getFirstField(String key) {
        String[] fields = key.split("-");
        Integer field = 0;
        try {
            field = Integer.parseInt(fields[0]);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        return field;
    }

    public static String[] resolveVkVideo(String vkUrl) {
        String vkData = "0";
        try {
            vkData = vkUrl.split("vk.com/video")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logError(e);
        }
        String accessToken = FileStorage.readFile("vkToken");
        String videoResponse = WebPageLoader.load("https://api.vk.com/method/video.get?videos=" + vkData + "&access_token=" + accessToken + "&v=5.95", "vkontakte");
        JSONObject response = HttpJsonUtil.parseJsonObject(videoResponse);
        // No reply, or an error reply without response or items, gives no videoInfo.
        response = response == null ? null : HttpJsonUtil.parseJsonObject(response.optString("response"));
        JSONArray items = response == null ? null : response.optJSONArray("items");
        JSONObject videoInfo = items == null ? null : HttpJsonUtil.parseJsonObject(items.optString(0));

        if (videoInfo == null) {
            return new String[]{"Video not found!", "http://vk_fail.mp4"};
        }

        // A negative owner id marks a group, which is looked up by its absolute value through
        // groups.getById.
        Long ownerId = Long.parseLong(videoInfo.optString("owner_id"));
        String usersUrl = "users.get?user_ids=";
        if (ownerId < 0) { // if group id
            usersUrl = "groups.getById?group_id=";
        }
        String userInfo = WebPageLoader.load("https://api.vk.com/method/" + usersUrl + Math.abs(ownerId) + "&access_token=" + accessToken + "&v=5.95", "vkontakte");
        response = HttpJsonUtil.parseJsonObject(userInfo);
        JSONArray ownerList = response == null ? null : HttpJsonUtil.parseJsonArray(response.optString("response"));
        JSONObject ownerInfo = ownerList == null ? null : HttpJsonUtil.parseJsonObject(ownerList.optString(0));
        if (ownerInfo == null) {
            return new String[]{"Video not found!", "http://vk_fail.mp4"};
        }
        String userName = "";
        if (ownerId < 0) { // if group id
            userName = ownerInfo.optString("name");
        } else {
            userName = ownerInfo.optString("first_name") + " " + ownerInfo.optString("last_name");
        }

        // The owner name is added after the title as " / name" only when it is not empty.
        if (!userName.isEmpty()) {
            userName = " / " + userName;
        }
        String videoTitle = videoInfo.optString("title");

        // take the last non-HLS file url
        JSONObject videoFiles = HttpJsonUtil.parseJsonObject(videoInfo.optString("files"));
        // A restricted video comes without files.
        if (videoFiles == null || videoFiles.names() == null) {
            return new String[]{"Video not found!", "http://vk_fail.mp4"};
        }
        String streamUrl = "";
        // A later non-HLS key overwrites an earlier one, so the result depends on the order of the
        // returned names, and is "" if all keys contain "hls".
        for (int i = 0; i < videoFiles.names().length(); i++) {
            String index = videoFiles.names().optString(i);
            if (!index.contains("hls")) {
                streamUrl = videoFiles.optString(videoFiles.names().optString(i));
            }
        }
        String[] videoData = {videoTitle + userName, streamUrl};
        return videoData;
    }

    public static String resolveYoutubeUrl(String youtubeUrl, String youtubeQuality) {
        String streamUrl = "";
        String videoId = "0";
        String youtubeGetInfo = "https://www.youtube.com/get_video_info?video_id=";

        if (youtubeUrl.contains("http://youtu.be/")) {
            videoId = youtubeUrl.replace("http://youtu.be/", "");
        } else if (youtubeUrl.contains("https://youtu.be/")) {
            videoId = youtubeUrl.replace("https://youtu.be/", "");
        } else {
            try {
                videoId = youtubeUrl.split("[?&]v=")[1].split("&")[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logError(e);
            }
        }

        String videoInfoUrl = youtubeGetInfo + videoId;
        String videoConfigRaw = WebPageLoader.load(videoInfoUrl, "youtube");
        Uri queryInstance = Uri.parse("http://domain.com?" + videoConfigRaw);
        // get HLS manifest url
        JSONObject videoConfig = HttpJsonUtil.parseJsonObject(queryInstance.getQueryParameter("player_response"));
        String hlsManifestUrl = "";
        JSONObject playerStatus;
        if (videoConfig != null) {
            playerStatus = HttpJsonUtil.parseJsonObject(videoConfig.optString("playabilityStatus"));

            // The manifest URL is only taken when the playability status is not "UNPLAYABLE"; a
            // missing streamingData object is caught and leaves it "".
            if (!playerStatus.optString("status").equals("UNPLAYABLE")) {
                try {
                    JSONObject streamingData = HttpJsonUtil.parseJsonObject(videoConfig.optString("streamingData"));
                    hlsManifestUrl = streamingData.optString("hlsManifestUrl");
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }
        String status = queryInstance.getQueryParameter("status");

        if (hlsManifestUrl != null && !hlsManifestUrl.isEmpty() && !status.equals("fail")) {
            // "auto" hands back the manifest itself and lets the player choose; other values load
            // the manifest and pick one variant.
            if (youtubeQuality.equals("auto")) {
                return hlsManifestUrl;
            }
            // get streams
            String streamsLine = WebPageLoader.load(hlsManifestUrl, "youtube");
            String[] streamsList = streamsLine.split("[\r\n]");
            int height;
            int maxHeight = 0;
            for (int i = 0; i < streamsList.length; i++) {
                String stream = streamsList[i];
                // The height is the number between "x" and ","; "RESOLUTION=1280x720,..." gives
                // 720. The stream URL is taken from the entry right after the matching line.
                String[] resolutionParts = stream.split("RESOLUTION=");
                if (resolutionParts.length > 1) {
                    String[] size = resolutionParts[1].split("x");
                    size = size[1].split(",");
                    height = Integer.parseInt(size[0]);
                    // An empty quality keeps the tallest variant; a set quality such as "720"
                    // takes the first line containing "x720,". If nothing matches, "" is returned.
                    if (height > maxHeight && youtubeQuality.isEmpty()) {
                        // find max stream height
                        maxHeight = height;
                        streamUrl = streamsList[i + 1];
                    } else if (!youtubeQuality.isEmpty() && stream.contains("x" + youtubeQuality + ",")) {
                        // find stream with users quality settings
                        streamUrl = streamsList[i + 1];
                        break;
                    }
                }
            }
        } else {
            // Fixed failure URL for a missing manifest or a "fail" status.
            streamUrl = "http://localhost/yt-fail.m3u8";
        }
        return streamUrl;
    }
}
