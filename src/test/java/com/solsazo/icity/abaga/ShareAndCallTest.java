package com.solsazo.icity.abaga;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.solsazo.icity.TestSupport;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6's actions 4 (share text) and 7 (call a number). */
@RunWith(RobolectricTestRunner.class)
public class ShareAndCallTest {
    private final ICityApp app = ICityApp.getInstance();
    private MainActivity main;
    private TestSupport.PageBridge page;

    @Before
    public void startMain() throws Exception {
        TestSupport.resetLocalBroadcasts();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new TestSupport.PageBridge(main);
    }

    private void pageAction(String args) {
        page.call("h2anr", "Bridge1", args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String share(int shareTo) {
        return "[4,\"{\\\"shareTo\\\":" + shareTo + ",\\\"msgType\\\":2,\\\"id\\\":\\\"88\\\","
                + "\\\"template\\\":\\\"title (code) in city\\\",\\\"text\\\":\\\"Lost dog\\\"}\"]";
    }

    @Test
    public void shareTextGoesToClipboardWeChatOrSms() throws Exception {
        ConfigPrefs.setString(app, "C9", "Abaga+Qi");
        String expected = "Lost dog (" + DS.encodeBase64("2,452,88").trim() + ") in Abaga Qi";
        pageAction(share(0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(lastUrl(main).contains("{\"code\":9,\"content\":\"" + expected + "\"}"));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        pageAction(share(1));
        Intent timeline = shadowOf(app).getNextStartedActivity();
        assertEquals(1, timeline.getIntExtra("wx_scene", -1));
        assertEquals(expected, timeline.getStringExtra("wx_text"));

        pageAction(share(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        pageAction(share(2));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals(expected, sms.getStringExtra("sms_body"));
    }

    @Test
    public void callsANumberOnlyWhenAllowed() throws Exception {
        pageAction("[7,\"12345\"]");
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        pageAction("[7,\"12345\"]");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:12345"), call.getData());
    }
}
