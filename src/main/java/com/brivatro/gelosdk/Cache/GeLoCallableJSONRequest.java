package com.brivatro.gelosdk.Cache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * GETs a JSON object from the server with the OAuth2 access token. Any failure gives null, which
 * the platform manager reports as a failed server contact.
 */
public class GeLoCallableJSONRequest implements Callable<JsonObject> {

    /**
     * Kept as given; call() sends the token as a Bearer header without checking for null.
     */
    private String mUrl;
    private String mAccessToken;

    public GeLoCallableJSONRequest(String url, String accessToken) {
        mUrl = url;
        mAccessToken = accessToken;
    }

    @Override
    public JsonObject call() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            return readJsonObject(connection);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the answer of a request as a JSON object, or null when the status is not 2xx; a body
     * that is not an object throws
     */
    static JsonObject readJsonObject(HttpURLConnection connection) throws IOException {
        try {
            // Integer division keeps the hundreds digit: 204 / 100 is 2, 404 / 100 is 4.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            return new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            // Runs on every path, including the early null return and a parse failure.
            connection.disconnect();
        }
    }
}
