/*
 * Handles a tap on an app notification by opening MainActivity, forwarding the "code" and "alfnpd"
 * extras when a non-empty code is present.
 */
package com.solsazo.icity.abaga.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.utils.AndroidUtils;
import com.solsazo.icity.utils.StringUtils;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUtils.isAppInBackground(context);
        String code = null;
        if (intent.hasExtra("code")) {
            code = intent.getStringExtra("code");
        }

        boolean isActive = false;
        if (intent.hasExtra("alfnpd")) {
            isActive = intent.getBooleanExtra("alfnpd", false);
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        // Without a non-empty code MainActivity opens with no extras; "alfnea" is always sent as
        // false alongside a code.
        if (StringUtils.isNotEmpty(code)) {
            mainIntent.putExtra("code", code);
            mainIntent.putExtra("alfnea", false);
            mainIntent.putExtra("alfnpd", isActive);

        }

        // NEW_TASK is required when starting an activity from a receiver's context; CLEAR_TOP
        // drops activities above an existing MainActivity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }
}
