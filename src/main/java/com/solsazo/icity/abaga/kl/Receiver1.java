/*
 * Broadcast receiver with an empty constructor and an onReceive that ignores every intent it is
 * given.
 */
package com.solsazo.icity.abaga.kl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver1 extends BroadcastReceiver {
    public Receiver1() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
