package com.solsazo.icity.utils;

import com.solsazo.icity.http.HttpObj;

public class RequestBuilder {

    /**
     * A GET of the URL, or a POST of the file when filePath is set.
     */
    public static HttpObj buildRequest(String url, String filePath) {
        return new HttpObj(url, filePath);
    }
}
