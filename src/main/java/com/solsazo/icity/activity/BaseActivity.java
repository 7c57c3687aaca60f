/*
 * Base activity that removes the title bar for every subclass and lets a subclass also hide the
 * status bar.
 */
package com.solsazo.icity.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity {

    protected void configureWindow(boolean enableStatusBar,boolean enableTitleBar) {
        if (!enableStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature must run before setContentView, so callers invoke this before
        // setting their layout, as StartupActivity does after super.onCreate.
        if (!enableTitleBar) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow(true, false);
    }
}
