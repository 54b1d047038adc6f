/*
 * Reports connectivity and sends JSON bodies by HTTP POST, returning the response text.
 */
package com.evlalio.bhagavatam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The network state and the JSON posts to the app's servers.
 */
public class NetworkUtils {
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as in airplane mode, and also when
        // a network exists but is not connected.
        return info != null && info.isConnected();
    }

    /**
     * Posts the JSON body to the URL and returns the answer's text.
     */
    public static String postUrl(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Output must be enabled before getOutputStream, and the body is encoded as UTF-8 to
            // match the declared charset.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            // getInputStream throws an IOException on an HTTP error status, so a failed post never
            // returns text. disconnect in finally runs on success and on failure alike.
            return Utils.getString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
