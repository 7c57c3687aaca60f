package com.solsazo.icity.abaga;

import android.os.Bundle;

import com.solsazo.icity.activity.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
