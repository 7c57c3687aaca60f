/*
 * Checks, on MainPageCase's main page, how requests reach the API server that TestSupport runs and
 * how answers or failures come back. Page calls get their replies through replyTo, intents become
 * events through eventFor, and queued core-service intents are taken and run by hand. Every check
 * only looks for substrings in the text returned or in the last URL.
 */
package com.solsazo.icity.upload;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.nextCoreService;
import static com.solsazo.icity.TestSupport.runCoreService;
import static com.solsazo.icity.TestSupport.waitFor;
import static com.solsazo.icity.TestSupport.waitForCoreService;
import static org.junit.Assert.*;

import android.content.Intent;

import com.solsazo.icity.MainPageCase;
import com.solsazo.icity.TestSupport;
import com.solsazo.icity.activity.StartupActivity;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Plain requests and failures, the splash's reports and page actions 3, 21 and 23, through the API stand-in. */
public class ApiRequestsTest extends MainPageCase {

    @Test
    public void pageCallWithReplyGetsTheApiAnswer() throws Exception {
        String replies = replyTo("Bridge7", 412, "{\"text\":\"more buses\"}");
        // A success reply starts with "S01" and the call's name.
        assertTrue(replies.contains("S01 Bridge7 ") && replies.contains("more buses"));

        TestSupport.stopApiServer();
        // With the server down the same kind of call fails with "F09", the call's name and code
        // 101.
        assertTrue(replyTo("Bridge8", 412, "again").contains("F09 Bridge8 {\"code\":101"));
        // Restarted so that later tests find it running.
        TestSupport.startApiServer();
    }

    @Test
    public void plainRequestsBecomeEvents() throws Exception {
        ConfigPrefs.setString(main, "C6", "116.4");
        ConfigPrefs.setString(main, "C7", "39.9");
        // The content "T-1" and the stored C6 and C7 values all travel in the event.
        String event = eventFor(new Intent("localservice.action").putExtra("code", 143).putExtra("content", "T-1"));
        assertTrue(event.contains("{info:{\"code\":100,\"content\":"));
        assertTrue(event.contains("T-1") && event.contains("116.4") && event.contains("39.9"));
    }

    @Test
    public void pageActionsWithoutReplyReachTheServer() throws Exception {
        // Pairs of page action and the core-service code it queues: 3 to 83, 21 to 412, 23 to 418.
        int[][] actions = {{3, 83}, {21, 412}, {23, 418}};
        for (int[] action : actions) {
            page.call("h2anr", "Bridge1", "[" + action[0] + ",\"c" + action[0] + "\"]");
            runCoreService(waitForCoreService(action[1]));
            // The request JSON sits escaped inside the URL, so for action 21 the test looks for
            // \"code\":412 with its backslashes.
            waitFor(() -> lastUrl(main).contains("\\\"code\\\":" + action[1]));
        }
        assertTrue(lastUrl(main).contains("c23"));
    }

    @Test
    public void splashReportsAreStoredAndNotRepeated() throws Exception {
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent first = nextCoreService(999);
        Intent usage = nextCoreService(154);
        runCoreService(first);
        runCoreService(usage);
        ICityApp app = ICityApp.getInstance();
        waitFor(() -> ConfigPrefs.getBoolean(app, "C3", false) && ConfigPrefs.getString(app, "C14", null) != null);
        assertEquals(TestSupport.UPDATE_URL, DS.decodeBase64(ConfigPrefs.getString(app, "C14", null)));
        assertTrue(System.currentTimeMillis() - ConfigPrefs.getLong(app, "C13", 0) < 60000);

        // With C13 moved 47 hours back and C3 still set, a new start queues neither report.
        ConfigPrefs.setLong(app, "C13", System.currentTimeMillis() - 47L * 60 * 60 * 1000);
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertNull(nextCoreService(999));
        assertNull(nextCoreService(154));
    }
}
