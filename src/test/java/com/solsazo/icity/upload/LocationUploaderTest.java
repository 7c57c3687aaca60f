package com.solsazo.icity.upload;

import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.solsazo.icity.MainPageCase;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.BitmapUtils;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Location requests (80, 197, 1), push ids (0) and image uploads (25, 132, 417). */
@Config(shadows = LocationUploaderTest.CityGeocoder.class)
public class LocationUploaderTest extends MainPageCase {

    /** The device's geocoder, answering with the address the test sets. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static because Robolectric builds the shadow instances itself; allowLocation resets it
         * before each test so an address cannot carry over.
         */
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the position and maxResults: the one set address, or an empty list when none is
         * set.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CityGeocoder.address = null;
    }

    private void deviceAt(double lng, double lat, String areaCode) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality("Abaga");
        address.setThoroughfare("Xinhua Street");
        // A null area code gives an address without a postal code, which the empty-geo test uses.
        address.setPostalCode(areaCode);
        CityGeocoder.address = address;
    }

    private static Intent request(int code, String content) {
        return new Intent("localservice.action").putExtra("code", code).putExtra("content", content);
    }

    @Test
    public void pageGetsTheGeoOfItsCall() throws Exception {
        deviceAt(114.95, 43.92, "152527");
        String replies = replyTo("Bridge3", 80, "");
        assertTrue(replies.contains("S01 Bridge3 "));
        // Traced: postal code 152527 becomes the adcode, and locality Abaga the city, of the geo
        // in the reply.
        assertTrue(replies.contains("\"adcode\":\"152527\"") && replies.contains("\"city\":\"Abaga\""));
    }

    @Test
    public void withoutFixOrAreaCodeTheGeoIsEmpty() throws Exception {
        assertTrue(eventFor(request(80, null)).contains("{\"code\":100,\"content\":\"{\\\"geo\\\":{}}\"}"));
        deviceAt(114.95, 43.92, null);
        String event = eventFor(request(80, null));
        // A fix without an area code still gives an empty geo.
        assertTrue(event.contains("{\"code\":100,\"content\":\"{\\\"geo\\\":{}}\"}"));
    }

    @Test
    public void geoUploadSendsTheGeo() throws Exception {
        deviceAt(114.95, 43.92, "152527");
        String event = eventFor(request(197, "x"));
        assertTrue(event.contains("\\\"geo\\\":{") && event.contains("152527"));
    }

    @Test
    public void locationUploadLocatesFirstOnlyWhenTheCacheIsOld() throws Exception {
        deviceAt(114.95, 43.92, "152527");
        ConfigPrefs.setString(app, "C6", "100.5");
        ConfigPrefs.setString(app, "C7", "30.5");
        // C8 is the time of the cached coordinates in C6 and C7, here ten minutes old.
        ConfigPrefs.setString(app, "C8", String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000));
        String fresh = eventFor(request(1, "u"));
        // With the cache ten minutes old the event carries 100.5, not the device's 114.95.
        assertTrue(fresh.contains("100.5") && !fresh.contains("114.95"));
        assertEquals("Abaga+Qi", ConfigPrefs.getString(app, "C9", null));

        ConfigPrefs.setString(app, "C8", String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000));
        String located = eventFor(request(1, "u"));
        // At 31 minutes the device is located first, so the cache limit lies between 10 and 31
        // minutes.
        assertTrue(located.contains("114.95"));
    }

    @Test
    public void pushIdsGoWithCodeZeroUntilReported() throws Exception {
        ConfigPrefs.setString(app, "C8", String.valueOf(System.currentTimeMillis()));
        // C12 holds a Base64 JSON object of push ids.
        ConfigPrefs.setString(app, "C12", DS.encodeBase64("{\"1\":\"jp-id\"}").trim());
        String event = eventFor(request(0, "u1"));
        // Code 0 first sends "u1," followed by the stored C12 text with its '=' padding removed.
        assertTrue(event.contains("u1," + ConfigPrefs.getString(app, "C12", null).replace("=", "")));
        waitFor(() -> ConfigPrefs.getBoolean(app, "C11", false));

        event = eventFor(request(0, "u2"));
        // Once C11 is set, code 0 sends the bare content "u2".
        assertTrue(event.contains("\\\"content\\\":\\\"u2\\\""));
    }

    private static String image(String name, int width, int height) throws Exception {
        File file = new File(ICityApp.getInstance().getCacheDir(), name);
        // An all-black RGB PNG of the given size in the internal cache folder.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    @Test
    public void imagesAreZippedUploadedAndCleanedUp() throws Exception {
        File cache = app.getExternalCacheDir();
        // Three ways of naming images: "imgs=" with a comma list, a URL-encoded comma list, and a
        // JSON items array with imgs.
        String[] requests = {
                "imgs=" + image("a.png", 1600, 1200) + "," + image("b.png", 800, 800),
                java.net.URLEncoder.encode(image("c.png", 900, 700) + "," + image("d.png", 700, 900), "UTF-8"),
                "{\"items\":[{\"id\":\"7\",\"imgs\":[\"" + image("e.png", 700, 700) + "\",\"" + image("f.png", 700, 700)
                        + "\",\"" + image("g.png", 700, 700) + "\"]}]}"};
        int[] codes = {25, 132, 417};
        for (int i = 0; i < codes.length; i++) {
            String event = eventFor(request(codes[i], requests[i]));
            assertTrue(event.contains("\\\"fileSize\\\":"));
            // Each upload must leave the external cache folder empty before the next one starts.
            waitFor(() -> cache.list().length == 0);
        }
        for (String name : new String[]{"a", "b", "c", "d", "e", "f"}) {
            assertFalse(new File(app.getCacheDir(), name + ".png").exists());
        }
        // Of the three JSON images, g.png, the last, is still there afterwards.
        assertTrue(new File(app.getCacheDir(), "g.png").exists());
        // decoded no smaller than asked: 3000 x 1400 halves once for 640 x 640
        assertEquals(700, BitmapUtils.decodeSampledBitmap(image("big.png", 3000, 1400), 640, 640).getHeight());
    }
}
