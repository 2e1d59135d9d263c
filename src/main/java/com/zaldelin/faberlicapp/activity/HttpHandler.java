package com.zaldelin.faberlicapp.activity;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a document from a server for MainActivity.GetXMLFromServer.
 */
public class HttpHandler {

    /**
     * GETs the url and returns its body, or null when the server can't be reached or refuses it.
     */
    public InputStream CallServer(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(20000 /*milliseconds*/);
            return conn.getInputStream();
        } catch (IOException e) {
            Log.e("HttpHandler", e.toString());
            return null;
        }
    }

    /**
     * Reads the stream whole as UTF-8 and closes it.
     */
    public String StreamToString(InputStream is) {
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }
}
