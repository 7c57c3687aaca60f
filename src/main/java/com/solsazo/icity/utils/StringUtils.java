/*
 * String helpers for null and empty tests, choosing a fallback string, gunzipping bytes into text,
 * splitting a URL query into a map and decoding URL text as UTF-8. All methods are static and keep
 * no state.
 */
package com.solsazo.icity.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StringUtils {

    /**
     * Returns defaultStr when data is 0 or currentStr is null or empty, and currentStr otherwise;
     * (0, "a", "b") gives "a", (3, "a", "") gives "a" and (3, "a", "b") gives "b".
     */
    public static String selectString(int data, String defaultStr,
            String currentStr) {

        if (isZero(data)) {
            currentStr = defaultStr;
        }

        if (!isEmpty(currentStr)) {
            return currentStr;
        }
        return defaultStr;
    }

    /**
     * Returns null for null or empty input and for any decompression or charset error, which is
     * only logged; otherwise it returns all decompressed bytes decoded with charset.
     */
    public static String gunzipToString(byte[] temp, String charset) {
        String result = null;

        if (temp == null || temp.length == 0) {
            return result;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ByteArrayInputStream is = new ByteArrayInputStream(temp);

        try {
            GZIPInputStream gis = new GZIPInputStream(is);

            byte[] cache = new byte[256];
            int read = 0;

            while (true) {
                read = gis.read(cache);
                if (read < 0) {
                    break;
                }
                os.write(cache, 0, read);
            }

            return os.toString(charset);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isZero(int count) {
        return count == 0;
    }

    /**
     * Returns true if the string is not null and is not empty
     * 
     * @param string the string being tested
     * @return true if not null and not empty
     */
    public static boolean isNotEmpty(String string) {
        return string != null && string.length() > 0;
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    /**
     * Splits on '&' and then on the first '=' only, so "a=1&b=x=y&c" maps a to "1" and b to "x=y"
     * and drops c; values are not URL-decoded, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseQuery(String query) {
        String pairs[] = query.split("&");
        Map<String, String> m = new HashMap<String, String>();
        for (String s : pairs) {
            int pos = s.indexOf("=");
            if (pos != -1) {
                m.put(s.substring(0, pos), s.substring(pos + 1, s.length()));
            }
        }
        return m;
    }

    public static String urlDecode(String str) {
        try {
            // UTF-8 is always supported, so the catch is not expected to run; malformed percent
            // escapes throw IllegalArgumentException instead.
            return URLDecoder.decode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // ignore
            return str;
        }
    }

    public static boolean isNullOrEmpty(String str) {
        // Unlike isEmpty, this also treats the literal text "null" as empty.
        return (str == null || str.length() <= 0 || str.equals("null"));
    }
}
