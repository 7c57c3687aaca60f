package com.solsazo.icity.upload;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.nextCoreService;
import static com.solsazo.icity.TestSupport.runCoreService;
import static com.solsazo.icity.TestSupport.waitFor;
import static com.solsazo.icity.TestSupport.waitForCoreService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.activity.StartupActivity;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 14 (plain requests), 1's reports and 6's actions 3, 21 and 23, through the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        TestSupport.resetLocalBroadcasts();
        TestSupport.startApiServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pageCallWithReplyGetsTheApiAnswer() throws Exception {
        TestSupport.PageBridge page = new TestSupport.PageBridge(main);
        page.call("h2a", "Bridge7", "[412,\"{\\\"text\\\":\\\"more buses\\\"}\"]");
        Intent request = waitForCoreService(412);
        assertEquals("Bridge7", request.getStringExtra("callbackId"));
        runCoreService(request);
        StringBuilder replies = new StringBuilder();
        waitFor(() -> replies.append(page.poll()).indexOf("Bridge7") >= 0);
        assertTrue(replies.toString(), replies.indexOf("S01 Bridge7 ") >= 0);
        assertTrue(replies.toString(), replies.indexOf("more buses") >= 0);

        TestSupport.stopApiServer();
        page.call("h2a", "Bridge8", "[412,\"again\"]");
        runCoreService(waitForCoreService(412));
        replies.setLength(0);
        waitFor(() -> replies.append(page.poll()).indexOf("Bridge8") >= 0);
        assertTrue(replies.toString(), replies.indexOf("F09 Bridge8 ") >= 0);
        TestSupport.startApiServer();
    }

    @Test
    public void plainRequestsBecomeEventsAndFailuresGive101() throws Exception {
        ConfigPrefs.setString(main, "C6", "116.4");
        ConfigPrefs.setString(main, "C7", "39.9");
        runCoreService(new Intent("localservice.action").putExtra("code", 143).putExtra("content", "T-1"));
        waitFor(() -> lastUrl(main).startsWith("javascript:"));
        String event = lastUrl(main);
        assertTrue(event, event.contains("{info:{\"code\":100,\"content\":"));
        assertTrue(event, event.contains("T-1") && event.contains("116.4") && event.contains("39.9"));

        TestSupport.stopApiServer();
        runCoreService(new Intent("localservice.action").putExtra("code", 143).putExtra("content", "T-2"));
        waitFor(() -> lastUrl(main).contains("\"code\":101"));
        TestSupport.startApiServer();
    }

    @Test
    public void pageActionsWithoutReplyReachTheServer() throws Exception {
        TestSupport.PageBridge page = new TestSupport.PageBridge(main);
        int[][] actions = {{3, 83}, {21, 412}, {23, 418}};
        for (int[] action : actions) {
            page.call("h2anr", "Bridge1", "[" + action[0] + ",\"c" + action[0] + "\"]");
            runCoreService(waitForCoreService(action[1]));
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
        waitFor(() -> ConfigPrefs.getBoolean2(app, "C3", false) && ConfigPrefs.getString2(app, "C14", null) != null);
        assertEquals(TestSupport.UPDATE_URL, DS.decodeBase64(ConfigPrefs.getString2(app, "C14", null)));
        assertTrue(System.currentTimeMillis() - ConfigPrefs.getLong2(app, "C13", 0) < 60000);

        ConfigPrefs.setLong(app, "C13", System.currentTimeMillis() - 47L * 60 * 60 * 1000);
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertNull(nextCoreService(999));
        assertNull(nextCoreService(154));
    }
}
