/*
 * Shows the bundled privacy page in a WebView and returns the user's choice to the caller as the
 * activity result. Agree returns result 1; the cancel button asks for confirmation, and its later
 * option returns RESULT_CANCELED, which makes StartupActivity exit. Links containing the policy
 * host open the full policy outside the app, while other links load in the same WebView. The
 * WebView stays invisible until a page finishes loading.
 */
package com.solsazo.icity.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.utils.ICity;

public class PrivacyActivity extends BaseActivity {
    private WebView webView;
    private Button cancelButton;
    private Button agreeButton;

    private void openPolicyPage() {
        // Appends its own query, so the stored setting is used as a bare address; StartupActivity
        // only opens this screen after checking that setting 7 is non-null.
        Uri uri = Uri.parse(ICity.getSetting(this, 7) + "?type=2");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private boolean isPolicyUrl(String url) {
        // Plain substring match, so the host may appear anywhere in the URL, including in its path
        // or query.
        return url.indexOf("http://privacy-site.example") != -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        webView = findViewById(R.id.webview);
        // Hidden until onPageFinished so no partly rendered page shows.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.loadUrl("file:///android_asset/privacy.html");
        cancelButton = findViewById(R.id.buttonCancel);
        agreeButton = findViewById(R.id.buttonAgree);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyActivity.this);
                builder.setMessage(getResources().getString(R.string.agree_privacy_message))
                        .setNegativeButton(PrivacyActivity.this.getResources().getString(R.string.privacy_agree), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing
                            }
                        }).setPositiveButton(PrivacyActivity.this.getResources().getString(R.string.privacy_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.create().show();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 is the value StartupActivity checks before storing consent and
                // continuing.
                setResult(1);
                finish();
            }
        });
    }

    // 屏蔽所有按键，包括返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so Activity's default key handling never runs here.
        return false;
    }

    private class PolicyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for each finished load, including links loaded in place below, so once shown
            // the WebView stays visible.
            webView.setVisibility(View.VISIBLE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            //根据URL的结构特征，来判断需要由客户端处理的URL地址。
            if (isPolicyUrl(url)) {
                openPolicyPage();
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView's own navigation; the non-policy URL is loaded
            // explicitly instead.
            return true;            //消耗点击事件。
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //根据URL的结构特征，来判断需要由客户端处理的URL地址。
            if (isPolicyUrl(url)) {
                openPolicyPage();
            } else {
                view.loadUrl(url);
            }
            return true;            //消耗点击事件。
        }
    }
}
