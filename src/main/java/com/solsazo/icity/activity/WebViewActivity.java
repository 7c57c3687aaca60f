/*
 * Shows the page given in the "url" extra inside an in-app WebView with JavaScript enabled, plus a
 * back button that finishes the activity. When a received page title looks like an error, loading
 * stops and a bundled error page is shown instead. Without the extra, the WebView is never
 * configured or loaded.
 */
package com.solsazo.icity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.utils.DS;
import com.solsazo.icity.utils.StringUtils;

public class WebViewActivity extends Activity {

    /**
     * Null or empty titles are never errors. Matching is case-sensitive; "not" counts only as a
     * whole word, not inside words such as "another".
     */
    private boolean isErrorTitle(String s) {
        if (StringUtils.isNullOrEmpty(s)) {
            return false;
        }
        // Besides the string DS.decodeBase64 returns, "error" and "404" match anywhere. Example:
        // "Page not found" and "404 Error" are errors, but "Error 500" is not. "Webpage not
        // available" is already caught by the word test on "not".
        if ((s.indexOf(DS.decodeBase64("5om+5LiN5Yiw572R6aG1")) != -1) ||
                (s.indexOf("error") != -1) ||
                (s.indexOf("404") != -1) || (s.indexOf("Webpage not available") != -1) ||
                (s.matches("(?s).*\\bnot\\b.*"))) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.webview_activity);

        Button left = findViewById(R.id.onleft_button);
        left.setBackground(getResources().getDrawable(R.drawable.btn_bg_red));
        left.setTextColor(getResources().getColor(R.color.white));
        left.setText(getResources().getText(R.string.back));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
            }
        });

        Button right = findViewById(R.id.onright_button);
        // Only the left back button is used; the right one is removed from the layout.
        right.setVisibility(View.GONE);

        if (this.getIntent().hasExtra("url")) {
            String url = this.getIntent().getStringExtra("url");
            final WebView webview = findViewById(R.id.webview01);
            WebSettings websettings = webview.getSettings();
            websettings.setJavaScriptEnabled(true);

            //适应屏幕大小
            websettings.setUseWideViewPort(true);
            websettings.setLoadWithOverviewMode(true);

            //使得JavaScript中的Location.href生效
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String s) {
                    // Each navigation is loaded in this same WebView, and returning true keeps the
                    // system from handling it elsewhere.
                    view.loadUrl(s);
                    return true;
                }
            });

            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (WebViewActivity.this.isErrorTitle(title)) {
                        // Stopping first cancels the failing load before the bundled error page
                        // replaces it.
                        webview.stopLoading();
                        webview.loadUrl("file:///android_asset/www/error.html");
                    }
                }
            });
            webview.loadUrl(url);
        }
    }
}
