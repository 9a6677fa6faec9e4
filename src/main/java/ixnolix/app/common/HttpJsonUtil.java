/*
 * Talks to HTTP servers and turns JSON text or streams into org.json values. The request helpers
 * flatten a JSONObject into name=value& pairs, sending them either as a GET query or as a POST
 * body, plain or gzipped, and return the last non-empty line of the reply. parseChannelStream is
 * the streaming entry point: it stores a JsonReader in the static field, and readChannels,
 * readStringArray and readArchive read their value from the reader's current position, so they
 * only work when parseChannelStream calls them. Alongside the channel array it returns,
 * parseChannelStream also fills icon lists and access rules in FullscreenActivity static fields
 * and can mirror the channels into the "chData" file.
 */
package ixnolix.app.common;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.FullscreenActivity;

/**
 * Http sender
 */

public class HttpJsonUtil {

    /**
     * Shared by the streaming read methods; it has to be positioned at the value a method expects
     * before that method is called.
     */
    private static JsonReader reader;
    /**
     * Set only while readChannels copies channels to "chData".
     */
    private static JsonWriter writer;

    // open a file from internal storage
    public static InputStream openLocalFile(String fileName) {
        // Returns null when the file cannot be opened, so callers must check for it.
        FileInputStream inputStream = null;
        File file = new File(App.appContext.getFilesDir() + File.separator + fileName);
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            Logger.logError(e);
        }
        return inputStream;
    }

    /**
     * Example: {"a":1,"b":"x"} gives the query "a=1&b=x&", with values appended as they are and a
     * trailing &. Returns the last non-empty line of the reply, or "" if the request fails.
     */
    public static String httpGetJson(String uri, JSONObject requestParams) {
        HttpURLConnection urlConnection = null;
        URL url = null;
        BufferedReader reader = null;
        String dataString = "";
        StringBuilder urlParam = new StringBuilder();
        for (int i = 0; i < requestParams.names().length(); i++) {
            urlParam.append(requestParams.names().optString(i)).append("=").append(requestParams.opt(requestParams.names().optString(i))).append("&");
        }
        String params = urlParam.toString();

        try {
            url = new URL(uri + "?" + params);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            // keep the last non-empty line
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    dataString = line;
                }
            }
            reader.close();
            urlConnection.disconnect();

        } catch (IOException e) {
            Logger.logError(e);
        }
        return dataString;
    }

    /**
     * Uses App.httpClient, so the request has the system User-Agent and App.onCreate must have
     * run; returns the open body stream, which the caller has to close, or null after an
     * IOException.
     */
    public static InputStream openStreamWithParams(String uri, JSONObject requestParams) {
        InputStream data = null;
        OkHttpClient httpClient = App.httpClient;
        StringBuilder urlParam = new StringBuilder();
        for (int i = 0; i < requestParams.names().length(); i++) {
            urlParam.append(requestParams.names().optString(i)).append("=").append(requestParams.opt(requestParams.names().optString(i))).append("&");
        }
        String params = urlParam.toString();
        try {
            Request.Builder urlBuilder = new Request.Builder();
            urlBuilder.url(uri + "?" + params);
            Request urlObject = urlBuilder.build();
            Response response = httpClient.newCall(urlObject).execute();
            data = response.body().byteStream();
        } catch (IOException e) {
            Logger.logError(e);
        }
        return data;
    }

    /**
     * Null input, empty input or malformed JSON all give null.
     */
    public static JSONArray parseJsonArray(String jsonInput) {
        JSONArray jsonArray = null;
        if (jsonInput != null && !jsonInput.isEmpty()) {
            try {
                jsonArray = new JSONArray(jsonInput);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return jsonArray;
    }

    /**
     * Malformed input gives an empty list; if reading fails partway, the entries collected so far
     * are returned.
     */
    public static ArrayList<String> parseStringList(String jsonStringArray) {
        ArrayList<String> stringList = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonStringArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                stringList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }

        return stringList;
    }

    /**
     * Null input, empty input or malformed JSON all give null.
     */
    public static JSONObject parseJsonObject(String jsonInput) {
        JSONObject jsonObject = null;
        if (jsonInput != null && !jsonInput.isEmpty()) {
            try {
                jsonObject = new JSONObject(jsonInput);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return jsonObject;
    }

    /**
     * Null or empty postData returns "" without opening a connection.
     */
    public static String httpPostForm(String uri, JSONObject postData) {
        HttpURLConnection urlConnection = null;
        URL url = null;
        BufferedReader reader = null;
        String dataString = "";
        JSONArray array = new JSONArray();
        StringBuilder urlParam = new StringBuilder();

        if (postData == null || postData.length() == 0) {
            return dataString;
        }

        try {
            // Array values expand to one entry per element, e.g. {"ids":[1,2]} gives
            // "ids[]=1&ids[]=2&"; a value under "urlParameters" is inserted as is, with no name
            // and no & added.
            for (int i = 0; i < postData.names().length(); i++) {
                String name = postData.names().optString(i);
                Object object = postData.opt(postData.names().optString(i));
                boolean isJsonArray = object instanceof JSONArray;
                if (isJsonArray) {
                    array = postData.optJSONArray(name);
                }

                if (name.equals("urlParameters")) { // append raw url parameters as is
                    urlParam.append(object);
                } else if (isJsonArray) {
                    for (int j = 0; j < array.length(); j++) {
                        urlParam.append(name).append("[]=").append(array.optString(j)).append("&");
                    }
                } else {
                    urlParam.append(name).append("=").append(object).append("&");
                }
            }

            String params = urlParam.toString();

            url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST with the params
            // as its body.
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            DataOutputStream outStream = new DataOutputStream(urlConnection.getOutputStream());
            outStream.write(params.getBytes("UTF-8"));
            outStream.flush();
            outStream.close();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            // keep the last non-empty line
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    dataString = line;
                }
            }
            reader.close();
            urlConnection.disconnect();

        } catch (IOException e) {
            Logger.logError(e);
        }
        return dataString;
    }

    /**
     * Builds the same body as httpPostForm but sends it gzip-compressed, with headers announcing
     * the encoding.
     */
    public static String httpPostGzip(String uri, JSONObject postData) {
        HttpURLConnection urlConnection = null;
        URL url;
        BufferedReader reader;
        String dataString = "";
        JSONArray array = new JSONArray();
        StringBuilder urlParam = new StringBuilder();

        if (postData == null || postData.length() == 0) {
            return dataString;
        }

        try {
            for (int i = 0; i < postData.names().length(); i++) {
                String name = postData.names().optString(i);
                Object object = postData.opt(postData.names().optString(i));
                boolean isJsonArray = object instanceof JSONArray;
                if (isJsonArray) {
                    array = postData.optJSONArray(name);
                }

                if (name.equals("urlParameters")) { // append raw url parameters as is
                    urlParam.append(object);
                } else if (isJsonArray) {
                    for (int j = 0; j < array.length(); j++) {
                        urlParam.append(name).append("[]=").append(array.optString(j)).append("&");
                    }
                } else {
                    urlParam.append(name).append("=").append(object).append("&");
                }
            }

            String params = urlParam.toString();

            url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-type", "application/octet-stream");

            GZIPOutputStream outStream = new GZIPOutputStream(urlConnection.getOutputStream()) {
                {
                    // speed compression level over size
                    def.setLevel(Deflater.BEST_SPEED);
                }
            };
            outStream.write(params.getBytes("UTF-8"));
            outStream.flush();
            // close finishes the gzip stream and writes its trailer; reading the reply before that
            // would leave the server with a truncated body.
            outStream.close();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            // keep the last non-empty line
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    dataString = line;
                }
            }
            reader.close();
            urlConnection.disconnect();

        } catch (IOException e) {
            Logger.logError(e);
        }
        return dataString;
    }

    /**
     * Expects an array of objects whose fields all hold arrays of strings, e.g. [{"k":["a","b"]}],
     * and rebuilds it as a JSONArray of JSONObjects.
     */
    public static JSONArray readArchive() throws IOException {
        JSONArray batches = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JSONObject batch = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(reader.nextString());
                }
                reader.endArray();
                try {
                    batch.put(key, array);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            reader.endObject();
            batches.put(batch);
        }
        reader.endArray();
        return batches;
    }

    /**
     * Each top-level element is either an array of flat objects, like the group list, or one flat
     * object; every value is read as a string. When toFile is true each token is also written in
     * the same order to "chData", and if that file cannot be opened the copy is dropped while
     * parsing goes on.
     */
    public static JSONArray readChannels(Boolean toFile) throws IOException {
        JSONArray jsonArray = new JSONArray();
        BufferedWriter bufferedWriter = null;
        File file = new File(App.appContext.getFilesDir() + File.separator + "chData");
        if (toFile) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            } catch (FileNotFoundException e) {
                toFile = false;
                Logger.logError(e);
            }
        }
        if (toFile) {
            writer = new JsonWriter(bufferedWriter);
        }

        reader.beginArray();

        if (toFile) {
            writer.beginArray();
        }
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                if (toFile) {
                    writer.beginArray();
                }
                JSONArray options = new JSONArray();
                while (reader.hasNext()) {
                    JSONObject option = new JSONObject();
                    reader.beginObject();
                    if (toFile) {
                        writer.beginObject();
                    }
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        String value = reader.nextString();
                        if (toFile) {
                            writer.name(name).value(value);
                        }
                        try {
                            option.put(name, value);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }

                    }
                    reader.endObject();
                    if (toFile) {
                        writer.endObject();
                    }
                    options.put(option);
                }
                reader.endArray();
                if (toFile) {
                    writer.endArray();
                }
                jsonArray.put(options);
            } else {
                reader.beginObject();

                if (toFile) {
                    writer.beginObject();
                }
                JSONObject object = new JSONObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    String value;
                    // A JSON null becomes "" both in the result and in the file copy.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        value = "";
                    } else {
                        value = reader.nextString();
                    }

                    if (toFile) {
                        writer.name(name).value(value);
                    }
                    try {
                        object.put(name, value);
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
                reader.endObject();
                if (toFile) {
                    writer.endObject();
                }
                jsonArray.put(object);
            }
        }
        reader.endArray();
        if (toFile) {
            writer.endArray();
        }
        if (toFile) {
            // Closing the writer flushes the buffered file output; without it "chData" could stay
            // incomplete.
            writer.close();
        }

        return jsonArray;
    }

    /**
     * Returns JSON text rather than an array, e.g. ["a","b"] becomes the string ["a","b"].
     */
    public static String readStringArray() throws IOException {
        JSONArray icons = new JSONArray();

        reader.beginArray();
        while (reader.hasNext()) {
            icons.put(reader.nextString());
        }
        reader.endArray();

        return icons.toString();
    }

    /**
     * A top-level object is read key by key and unknown keys are skipped; a top-level array is
     * taken as the channel list itself and is not saved to "chData".
     */
    public static JSONArray parseChannelStream(InputStream inputStream) {
        JSONArray jsonArray = new JSONArray();
        if (inputStream != null) {
            BufferedReader bufferedReader;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                reader = new JsonReader(bufferedReader);
                try {
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("channels")) {
                                jsonArray = readChannels(true);
                            } else if (name.equals("icons")) {
                                FullscreenActivity.iconList = readStringArray();
                            } else if (name.equals("iconsSmall")) {
                                FullscreenActivity.iconSmallList = readStringArray();
                            } else if (name.equals("iconsHi")) {
                                FullscreenActivity.iconHiList = readStringArray();
                            } else if (name.equals("iconsSmallHi")) {
                                FullscreenActivity.iconSmallHiList = readStringArray();
                            } else if (name.equals("archive")) {
                                FullscreenActivity.accessRules = readArchive();
                            } else {
                                reader.skipValue();
                            }
                        }
                    } else {
                        jsonArray = readChannels(false);
                    }
                } catch (IOException | IllegalStateException e) {
                    Logger.logError(e);
                } finally {
                    // Closing the reader also closes the input stream it wraps.
                    reader.close();
                }
            } catch (IOException e) {
                Logger.logError(e);
            }
        }
        return jsonArray;
    }
}
