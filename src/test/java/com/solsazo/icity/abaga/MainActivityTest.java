/*
 * Exercises MainActivity's own behaviour and the in-app browser WebViewActivity. It covers the
 * start page and the services started with it, local broadcasts turned into page events, the
 * page's action 10, and permission handling at startup. It also covers the browser's in-place
 * navigation, its error page and its back button. The main activity tests read results from the
 * web view's last loaded URL and from the shadow application's started services and activities.
 * The browser test drives the WebView's client objects directly.
 */
package com.solsazo.icity.abaga;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.abaga.kl.Service1;
import com.solsazo.icity.activity.WebViewActivity;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The main page, events to the page, the page's calls and action 10, the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void forgetEarlierActivities() throws Exception {
        TestSupport.resetLocalBroadcasts();
    }

    @Test
    public void loadsTheStartPageAndStartsService1() throws Exception {
        // setup() takes the activity through create, start and resume, so the start page load and
        // the service starts have happened by the time it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://localhost/index.html", lastUrl(main));
        boolean service1 = false;
        Intent started;
        // Drains every started service intent because Service1 need not be the first one; the loop
        // ends when the shadow returns null.
        while ((started = shadowOf(ICityApp.getInstance()).getNextStartedService()) != null) {
            service1 |= started.getComponent().getClassName().equals(Service1.class.getName());
        }
        assertTrue(service1);
    }

    @Test
    public void nativeEventReachesThePage() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A local broadcast with action a2hnoti carries the code and content that the page event
        // must repeat.
        ICityApp.getInstance().sendLocalBroadcast(new Intent("a2hnoti").putExtra("code", 5).putExtra("content", "hello"));
        // Delivery to the page does not happen within sendLocalBroadcast's return, so the test
        // polls until a javascript: URL has been loaded.
        waitFor(() -> lastUrl(main).startsWith("javascript:"));
        // The page gets a cityNotificationReceive document event fired through cordova, with code
        // and content wrapped in an info object.
        assertEquals("javascript:cordova.fireDocumentEvent(\"cityNotificationReceive\",{info:{\"code\":5,\"content\":\"hello\"}});",
                lastUrl(main));
    }

    @Test
    public void pageCallOpensTheSiteInTheBrowser() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Action 10 with argument "3" opens the browser on the site URL with type=3 added as a
        // query parameter.
        new TestSupport.PageBridge(main).call("h2anr", "Bridge1", "[10,\"3\"]");
        // The activity may be started after the call returns, so the test polls for it before
        // taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:8765/site?type=3", browser.getStringExtra("url"));
    }

    @Test
    public void storageGrantDeletesOldUpdatesAndLocationRefusalIsRemembered() throws Exception {
        // Marks external storage as mounted so the files below are created in a usable directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File old = new File(Environment.getExternalStorageDirectory(), "icity_update_1.apk");
        File kept = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // One file follows the icity_update_ name pattern and one does not, so the test can show
        // that only the first kind is deleted.
        old.createNewFile();
        kept.createNewFile();
        // This first launch has no permissions granted, so the update file survives and D2 holds a
        // time stamp less than 60000 ms old.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(old.exists());
        assertTrue(System.currentTimeMillis() - ConfigPrefs.getLong(ICityApp.getInstance(), "D2", 0) < 60000);

        // D2 is forced to 1 so the next launch can show that it is left untouched once location is
        // granted.
        ConfigPrefs.setLong(ICityApp.getInstance(), "D2", 1);
        shadowOf(ICityApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // With storage and fine location granted, a second launch deletes only the update file and
        // leaves D2 at 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertEquals(1, ConfigPrefs.getLong(ICityApp.getInstance(), "D2", 0));
    }

    @Test
    public void loadsInPlaceShowsErrorPageForErrorTitlesAndGoesBack() {
        // The browser loads the url extra as soon as it is set up.
        Intent intent = new Intent(ICityApp.getInstance(), WebViewActivity.class).putExtra("url", "http://localhost:8765/site?type=3");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview01);
        assertEquals("http://localhost:8765/site?type=3", shadowOf(webView).getLastLoadedUrl());

        // shouldOverrideUrlLoading returns true and loads the new URL in the same web view instead
        // of handing it to another app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/next"));
        assertEquals("http://localhost:8765/next", shadowOf(webView).getLastLoadedUrl());

        // An ordinary title leaves the page alone, while a "404 Not Found" title switches the view
        // to the bundled error page.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Another notice");
        assertEquals("http://localhost:8765/next", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "404 Not Found");
        assertEquals("file:///android_asset/www/error.html", shadowOf(webView).getLastLoadedUrl());

        // The left button finishes the activity.
        activity.findViewById(R.id.onleft_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
