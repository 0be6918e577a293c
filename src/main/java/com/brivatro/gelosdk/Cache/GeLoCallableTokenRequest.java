/*
 * Builds a password-grant form from the four stored credentials and POSTs it to the token path of
 * the server named by the gelo.server system property, which has a built-in default. The reply is
 * parsed by GeLoCallableJSONRequest.readJsonObject, so a non-2xx status gives null and the
 * connection is disconnected there.
 */
package com.brivatro.gelosdk.Cache;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Asks the server for an OAuth2 access token by the password grant. Any failure gives null.
 */
public class GeLoCallableTokenRequest implements Callable<JsonObject> {

    private String mClientID;
    private String mClientSecret;
    private String mUsername;
    private String mPassword;

    public GeLoCallableTokenRequest(String clientID, String clientSecret, String username, String password) {
        mClientID = clientID;
        mClientSecret = clientSecret;
        mUsername = username;
        mPassword = password;
    }

    @Override
    public JsonObject call() {
        try {
            // Each value is URL-encoded as UTF-8, so an & or = inside a secret or password cannot
            // split the form into extra fields. A null credential makes encode throw, and the
            // catch turns that into null.
            String form = "grant_type=password"
                    + "&client_id=" + URLEncoder.encode(mClientID, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8")
                    + "&username=" + URLEncoder.encode(mUsername, "UTF-8")
                    + "&password=" + URLEncoder.encode(mPassword, "UTF-8");
            // GeLoExample sets this property to its server's URL before any request. GeLoMediaTest
            // clears it afterwards. The property is read again on every call.
            String server = System.getProperty("gelo.server", "https://gelo-staging.herokuapp.com");
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/oauth/token").openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput(true) has to come before getOutputStream, or the form body cannot be
            // written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            return GeLoCallableJSONRequest.readJsonObject(connection);
        } catch (Exception e) {
            return null;
        }
    }
}
