package com.solsazo.icity.http;

import android.os.Handler;

/**
 * Receives an HttpRequest's results on the thread that made it: onResult for each request, and
 * what=0 messages carrying an HttpTypes.DownloadState.
 */
public class HttpResultHandler extends Handler {

    public void onResult(boolean success, String result, HttpObj requestObj) {
    }
}
