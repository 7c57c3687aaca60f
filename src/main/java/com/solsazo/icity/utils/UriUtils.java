package com.solsazo.icity.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * The file behind a file: URI, or a copy in the cache folder of a content: URI's data; null for
     * other URIs.
     */
    public static String getFilePathFromUri(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File copy = new File(context.getExternalCacheDir(), System.currentTimeMillis() + "_" + uri.getLastPathSegment());
        OutputStream out = new FileOutputStream(copy);
        try {
            AndroidUtils.copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
        return copy.getAbsolutePath();
    }
}
