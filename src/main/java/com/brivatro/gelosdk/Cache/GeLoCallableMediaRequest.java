/*
 * Downloads one media file over HTTP GET and returns its whole body as a byte array. A non-2xx
 * status becomes an IOException that carries the code and the URL. Once the connection is open,
 * the finally block disconnects it on every path.
 */
package com.brivatro.gelosdk.Cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * GETs the bytes of one media file. A failure throws, so that the media queue's fail callbacks run.
 */
public class GeLoCallableMediaRequest implements Callable<byte[]> {

    private String mUrl;

    public GeLoCallableMediaRequest(String url) {
        mUrl = url;
    }

    @Override
    public byte[] call() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read returns -1 at end of stream. Only the count
            // actually read is copied, so a short last chunk adds no stale bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
