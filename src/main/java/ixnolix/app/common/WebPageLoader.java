package ixnolix.app.common;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class WebPageLoader {

    /**
     * The page's body as text with its line breaks, or "" on failure.
     */
    public static String load(String url, String site) {
        Logger.logMessage("WebPageLoader " + site);
        // The response is closed on every path; a malformed url throws IllegalArgumentException
        // here, and a non-2xx answer gives "".
        try (Response response = App.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (IOException | IllegalArgumentException e) {
            Logger.logError(e);
        }
        return "";
    }
}
