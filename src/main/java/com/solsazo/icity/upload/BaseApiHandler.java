package com.solsazo.icity.upload;

import android.content.Intent;
import android.net.Uri;

import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.http.HttpObj;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;
import com.solsazo.icity.utils.ICity;
import com.solsazo.icity.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the API request for a code, and turns the API's reply into an event for the page.
 */
public abstract class BaseApiHandler implements IntentHandler {

    protected abstract int getActionType();

    protected abstract String getCallbackId();

    protected abstract String getGeoJson();

    /**
     * The API URL (setting 0) with the code, the content, the cached location and the geo JSON;
     * empty without the API setting.
     */
    protected String encodeRequest(int code, String content) {
        String api = ICity.getSetting(ICityApp.getInstance(), 0);
        if (StringUtils.isEmpty(api)) {
            return "";
        }
        Uri.Builder builder = Uri.parse(api).buildUpon().appendQueryParameter("code", String.valueOf(code));
        if (content != null) {
            builder.appendQueryParameter("content", content);
        }
        String lng = ConfigPrefs.getString(ICityApp.getInstance(), "C6", null);
        String lat = ConfigPrefs.getString(ICityApp.getInstance(), "C7", null);
        if (StringUtils.isNotEmpty(lng) && StringUtils.isNotEmpty(lat)) {
            builder.appendQueryParameter("lng", lng).appendQueryParameter("lat", lat);
        }
        if (StringUtils.isNotEmpty(getGeoJson())) {
            builder.appendQueryParameter("geo", getGeoJson());
        }
        return builder.build().toString();
    }

    /**
     * Sends the result to the page: a2h for the call with the callback id, else the event a2hnoti.
     */
    protected void dispatchEvent(int code, String content) {
        Intent intent = new Intent();
        if (StringUtils.isNotEmpty(getCallbackId())) {
            intent.setAction("a2h");
            intent.putExtra("callbackId", getCallbackId());
        } else {
            intent.setAction("a2hnoti");
        }
        intent.putExtra("code", code);
        if (content != null) {
            intent.putExtra("content", content);
        }
        ICityApp.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * The reply is {"code":..,"content":..}; code 100 is a good reply. A reply that is no JSON
     * gives 101.
     */
    protected void handleResponse(String result, HttpObj requestObj) {
        JSONObject reply;
        try {
            reply = new JSONObject(result);
        } catch (JSONException e) {
            dispatchEvent(101, null);
            return;
        }
        int code = reply.optInt("code", 101);
        String content = reply.isNull("content") ? null : reply.optString("content");
        if (code == 100) {
            storeReply(reply.optJSONObject("content"));
        }
        dispatchEvent(code, content);
    }

    private void storeReply(JSONObject content) {
        ICityApp app = ICityApp.getInstance();
        switch (getActionType()) {
            case 999:
                ConfigPrefs.setBoolean(app, "C3", true);
                break;
            case 154:
                ConfigPrefs.setLong(app, "C13", System.currentTimeMillis());
                if (content != null && StringUtils.isNotEmpty(content.optString("updateUrl"))) {
                    ConfigPrefs.setString(app, "C14", DS.encodeBase64(content.optString("updateUrl")).trim());
                }
                break;
            case 0:
                ConfigPrefs.setBoolean(app, "C11", true);
                break;
            case 1:
                if (content != null && StringUtils.isNotEmpty(content.optString("city"))) {
                    try {
                        ConfigPrefs.setString(app, "C9", URLEncoder.encode(content.optString("city"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                break;
            default:
                break;
        }
    }
}
