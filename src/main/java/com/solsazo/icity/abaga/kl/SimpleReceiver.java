/*
 * On any broadcast, whatever its action or extras, asks the application singleton to initialise
 * push through ICityApp.initPush.
 */
package com.solsazo.icity.abaga.kl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solsazo.icity.context.ICityApp;

public class SimpleReceiver extends BroadcastReceiver {
    public SimpleReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ICityApp.getInstance().initPush();
    }
}
