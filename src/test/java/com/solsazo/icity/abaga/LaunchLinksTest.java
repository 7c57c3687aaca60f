/*
 * Checks how MainActivity reacts to launch data: a "code" extra holding a JSON payload, the alfnpd
 * and alfnea flags, and icity: view links. Each test builds the activity with Robolectric and
 * passes intents either at creation or through newIntent. It then reads the result from the last
 * URL the page's web view loaded, from the next started activity, or from the next intent sent to
 * a core service. Some payloads are held until the page calls h2anr on Bridge1 with [13], so those
 * tests make that call before checking.
 */
package com.solsazo.icity.abaga;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.waitFor;
import static com.solsazo.icity.TestSupport.waitForCoreService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.activity.WebViewActivity;
import com.solsazo.icity.context.ICityApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch intents, notification payloads and icity: links. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLinksTest {
    @Before
    public void forgetEarlierActivities() throws Exception {
        // Runs before every test so that each test starts from the same local broadcast state,
        // whatever activities earlier tests left behind.
        TestSupport.resetLocalBroadcasts();
    }

    /**
     * Puts the payload under "code" and adds both boolean flags; the tests set alfnpd for an id
     * payload and alfnea for a url payload.
     */
    private static Intent withCode(String code, boolean alfnpd, boolean alfnea) {
        return new Intent(ICityApp.getInstance(), MainActivity.class).putExtra("code", code)
                .putExtra("alfnpd", alfnpd).putExtra("alfnea", alfnea);
    }

    @Test
    public void notificationPayloadsFireEventsOrOpenTheBrowser() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With alfnpd set, the id payload reaches the page as event code 13, with the payload
        // JSON-escaped as a string in content.
        controller.newIntent(withCode("{\"id\":4}", true, false));
        assertTrue(lastUrl(main).contains("{info:{\"code\":13,\"content\":\"{\\\"id\\\":4}\"}}"));

        // A relative url with alfnea set becomes event code 12, and its slash is escaped as "\/"
        // in the JSON the page gets.
        controller.newIntent(withCode("{\"url\":\"news/3\"}", false, true));
        assertTrue(lastUrl(main).contains("{\"code\":12,\"content\":\"news\\/3\"}"));

        // An absolute http url is not sent to the page but opens WebViewActivity with that url as
        // its extra.
        controller.newIntent(withCode("{\"url\":\"http://localhost:8765/news\"}", false, true));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:8765/news", browser.getStringExtra("url"));
    }

    @Test
    public void keptCodeOpensOnceThePageIsReady() throws Exception {
        // With both flags false the payload is kept, so no browser has started by the end of
        // setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                withCode("{\"url\":\"http://localhost:8765/news\"}", false, false)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The page's [13] call on h2anr marks it ready and releases the kept payload, so the test
        // then waits for event 18.
        new TestSupport.PageBridge(main).call("h2anr", "Bridge1", "[13]");
        waitFor(() -> lastUrl(main).contains("\"code\":18"));
        assertEquals("http://localhost:8765/news", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        // Event 18 carries content "0" once the browser has been opened.
        assertTrue(lastUrl(main).contains("{\"code\":18,\"content\":\"0\"}"));
    }

    @Test
    public void icityLinkSendsTheCodeOnceThePageIsReady() throws Exception {
        // The p query parameter of the icity link is the value later sent to core service 159.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("icity://open?p=55"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // Drains the main looper so that work posted during setup has run before the check that
        // nothing was sent yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestSupport.nextCoreService(159));
        new TestSupport.PageBridge(main).call("h2anr", "Bridge1", "[13]");
        // Only after the ready call does the p value 55 arrive, in the content extra.
        assertEquals("55", waitForCoreService(159).getStringExtra("content"));
    }
}
