/*
 * Reads a uri's whole content into a byte array in memory. HTTP results other than 200, and any
 * IOException, are logged and give null. The stream and connection are closed on every path,
 * including the early return.
 */
package com.ixberia.client.image.download;

import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an image's bytes: type TYPE_FILE reads a local file, any other type fetches the uri over
 * HTTP (through the server setting of MRadarRestClient). Returns null on failure.
 */
public class SimpleDownloader implements Downloader {
    private static final String TAG = "SimpleDownloader";
    public static final String TYPE_HTTP = "http";
    public static final String TYPE_FILE = "file";

    @Override
    public byte[] download(String uri, String type) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            if (TYPE_FILE.equals(type)) {
                in = new FileInputStream(uri);
            } else {
                // The uri passes through MRadarRestClient.getAbsoluteUrl first, so the URL opened
                // may differ from the uri shown in the logs.
                conn = (HttpURLConnection) new URL(MRadarRestClient.getAbsoluteUrl(uri)).openConnection();
                // Ten seconds to connect and twenty between reads; a timeout throws an IOException
                // and so gives null.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.e(TAG, "download " + uri + ": HTTP " + conn.getResponseCode());
                    return null;
                }
                in = conn.getInputStream();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.e(TAG, "download " + uri + ": " + e);
            return null;
        } finally {
            // Close errors are ignored, since by then the bytes were already read or the method
            // already failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
