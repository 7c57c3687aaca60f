package com.solsazo.icity.abaga;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.abaga.kl.Service1;
import com.solsazo.icity.activity.WebViewActivity;
import com.solsazo.icity.context.ICityApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 5 and 6's action 10: the main page, events to the page, and the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void forgetEarlierActivities() throws Exception {
        TestSupport.resetLocalBroadcasts();
    }

    @Test
    public void loadsTheStartPageAndStartsService1() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://localhost/index.html", lastUrl(main));
        boolean service1 = false;
        Intent started;
        while ((started = shadowOf(ICityApp.getInstance()).getNextStartedService()) != null) {
            service1 |= started.getComponent().getClassName().equals(Service1.class.getName());
        }
        assertTrue(service1);
    }

    @Test
    public void nativeEventReachesThePage() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ICityApp.getInstance().sendLocalBroadcast(new Intent("a2hnoti").putExtra("code", 5).putExtra("content", "hello"));
        waitFor(() -> lastUrl(main).startsWith("javascript:"));
        assertEquals("javascript:cordova.fireDocumentEvent(\"cityNotificationReceive\",{info:{\"code\":5,\"content\":\"hello\"}});",
                lastUrl(main));
    }

    @Test
    public void pageCallOpensTheSiteInTheBrowser() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new TestSupport.PageBridge(main).call("h2anr", "Bridge1", "[10,\"3\"]");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:8765/site?type=3", browser.getStringExtra("url"));
    }
}
