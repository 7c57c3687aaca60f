/*
 * Covers StartupActivity and PrivacyActivity. With consent stored in D3, startup passes the
 * launch's alfn code to MainActivity and finishes. On a first run it starts PrivacyActivity for
 * result with request code 1, and a result of 1 stores D3 and opens MainActivity. PrivacyActivity
 * asks through a dialog before leaving with result 0, blocks the back key, and sends policy links
 * out as view intents.
 */
package com.solsazo.icity.activity;

import static com.solsazo.icity.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash and the privacy consent. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * The privacy request may be recorded after setup returns, so the helper polls for it.
     */
    private StartupActivity startFirstRunToPrivacyPage() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(startup);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        return startup;
    }

    @Test
    public void storedConsentOpensMainWithTheAlfnCode() throws Exception {
        // D3 true means consent is already stored, so startup skips the privacy page.
        ConfigPrefs.setBoolean(ICityApp.getInstance(), "D3", true);
        Bundle alfn = new Bundle();
        alfn.putString("code", "{\"url\":\"icity://open?p=42\"}");
        // The code string inside the alfn bundle is copied to MainActivity's code extra, with
        // alfnea false.
        Intent launch = new Intent(ICityApp.getInstance(), StartupActivity.class).putExtra("alfn", alfn);
        final StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        Intent main = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("{\"url\":\"icity://open?p=42\"}", main.getStringExtra("code"));
        assertFalse(main.getBooleanExtra("alfnea", true));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void firstRunAsksConsentThenStoresItAndOpensMain() throws Exception {
        StartupActivity startup = startFirstRunToPrivacyPage();
        ShadowActivity.IntentForResult request = shadowOf(startup).getNextStartedActivityForResult();
        assertEquals(PrivacyActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, request.intent).setup().get();
        // Agree sets result 1 and finishes the privacy page.
        privacy.findViewById(R.id.buttonAgree).performClick();
        assertEquals(1, shadowOf(privacy).getResultCode());
        assertTrue(privacy.isFinishing());

        // Feeding result 1 back to startup stores D3 and starts MainActivity.
        shadowOf(startup).receiveResult(request.intent, 1, null);
        assertTrue(ConfigPrefs.getBoolean(startup, "D3", false));
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAsksThenLeavesWithResultZero() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.buttonCancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button only dismisses the dialog, so the page stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(privacy.isFinishing());

        // Cancelling again and pressing the positive button leaves with result 0.
        privacy.findViewById(R.id.buttonCancel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(privacy).getResultCode());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void privacyPageBlocksKeysAndOpensPolicyLinksOutside() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // A full back press, down then up, does not finish the page.
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(privacy.isFinishing());

        WebView webView = privacy.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).getLastLoadedUrl());
        // A link outside the bundled assets is not loaded inside; a view intent opens the fixed
        // site URL with type=2 instead of the clicked URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://privacy-site.example/policy");
        Intent outside = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://localhost:8765/site?type=2"), outside.getData());

        // An asset URL loads in place and starts no activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/other.html");
        assertEquals("file:///android_asset/other.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }
}
