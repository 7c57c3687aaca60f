package com.solsazo.icity.http;

public class HttpTypes {

    /**
     * Sent in what=0 messages to an HttpResultHandler: Waiting once the request queue is idle.
     */
    public enum DownloadState {
        Waiting
    }
}
