package com.solsazo.icity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.context.ICityApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tests on the main page: a fresh MainActivity, the page's side of the bridge, the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainPageCase {
    protected final ICityApp app = ICityApp.getInstance();
    protected MainActivity main;
    protected TestSupport.PageBridge page;

    @Before
    public void startMain() throws Exception {
        TestSupport.resetLocalBroadcasts();
        TestSupport.startApiServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new TestSupport.PageBridge(main);
    }

    /** The page's h2a call, run through CoreService; returns the replies queued for the page. */
    protected String replyTo(String callbackId, int code, String content) throws Exception {
        page.call("h2a", callbackId, new JSONArray().put(code).put(content).toString());
        Intent request = TestSupport.waitForCoreService(code);
        assertEquals(callbackId, request.getStringExtra("callbackId"));
        TestSupport.runCoreService(request);
        StringBuilder replies = new StringBuilder();
        TestSupport.waitFor(() -> replies.append(page.poll()).indexOf(callbackId) >= 0);
        return replies.toString();
    }

    /** Runs the request through CoreService; returns the event it sends the page. */
    protected String eventFor(Intent request) throws Exception {
        ((WebView) TestSupport.cordovaView(main).getView()).loadUrl("about:blank");
        TestSupport.runCoreService(request);
        TestSupport.waitFor(() -> TestSupport.lastUrl(main).startsWith("javascript:"));
        return TestSupport.lastUrl(main);
    }

    protected void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The page's call without reply (h2anr), run on the main looper. */
    protected void pageAction(String args) {
        page.call("h2anr", "Bridge1", args);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
