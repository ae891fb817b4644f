// Stand-in for the pddstudio URLShortener library: shortUrl asks a link-shortening endpoint for a
// short form of a long URL. It sends POST http://shortlinks.example:8080/v1/shorten?url=<long url,
// URL-encoded> and returns the "shortLink" string of the JSON object in the reply, or null on any
// failure (no answer, a non-2xx status, a body that is not such an object).
package com.pddstudio.urlshortener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

public class URLShortener {

    /** The shortening endpoint; the long URL goes in its "url" query parameter. */
    static final String SHORTEN_ENDPOINT = "http://shortlinks.example:8080/v1/shorten";

    private static final int TIMEOUT_MS = 15000;

    private URLShortener() {
    }

    /**
     * The short link for longUrl, or null when none could be had.
     */
    public static String shortUrl(String longUrl) {
        if (longUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(SHORTEN_ENDPOINT + "?url=" + URLEncoder.encode(longUrl, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(0);
            connection.getOutputStream().close();

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return null;
            }
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                 JsonReader jsonReader = Json.createReader(reader)) {
                JsonObject reply = jsonReader.readObject();
                JsonValue shortLink = reply.get("shortLink");
                if (shortLink instanceof JsonString) {
                    return ((JsonString) shortLink).getString();
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
