package com.solsazo.icity.utils;

import android.content.Context;

import com.solsazo.icity.abaga.R;

/**
 * The app's settings, kept in the string-array resource "settings":
 * 0 API URL, 1 JPush app key, 2 Xiaomi app id, 3 Xiaomi app key, 5 WeChat app id, 7 the site's base URL.
 */
public class ICity {

    /**
     * Returns the setting at the given index, or null when it is missing or empty.
     */
    public static String getSetting(Context context, int index) {
        String[] settings = context.getResources().getStringArray(R.array.settings);
        if (index < 0 || index >= settings.length || StringUtils.isEmpty(settings[index])) {
            return null;
        }
        return settings[index];
    }
}
