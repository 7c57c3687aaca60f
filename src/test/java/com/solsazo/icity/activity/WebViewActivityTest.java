package com.solsazo.icity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsInPlaceShowsErrorPageForErrorTitlesAndGoesBack() {
        Intent intent = new Intent(ICityApp.getInstance(), WebViewActivity.class).putExtra("url", "http://localhost:8765/site?type=3");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview01);
        assertEquals("http://localhost:8765/site?type=3", shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/next"));
        assertEquals("http://localhost:8765/next", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "City services");
        assertEquals("http://localhost:8765/next", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "404 Not Found");
        assertEquals("file:///android_asset/www/error.html", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.onleft_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
