package com.solsazo.icity.http;

/**
 * One request: its URL, an optional file to upload, and the time-out in milliseconds.
 */
public class HttpObj {
    private final String url;
    private final String file;
    private int timeout = 10000;

    public HttpObj(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
