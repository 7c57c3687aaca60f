package com.solsazo.icity.utils;

import com.solsazo.icity.context.ICityApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The resources package (images the page names): downloaded as a zip and unpacked into
 * getResourcesDir().
 */
public class ResourcesDownloader {

    public static File getResourcesDir() {
        return new File(ICityApp.getInstance().getFilesDir(), "resources");
    }

    public static void downloadResourcesPackage(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        File zip = new File(ICityApp.getInstance().getCacheDir(), "resources_" + System.currentTimeMillis() + ".zip");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(zip);
            AndroidUtils.copyStream(in, out);
            out.close();
            in.close();
            ZipUtils.unzip(zip, getResourcesDir().getAbsolutePath());
        } finally {
            conn.disconnect();
            zip.delete();
        }
    }
}
