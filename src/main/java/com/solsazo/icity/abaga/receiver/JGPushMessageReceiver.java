/*
 * Receives JPush SDK callbacks: a non-empty custom message is shown as a local notification and a
 * non-empty registration id is saved, while connection changes and command results add nothing of
 * their own.
 */
package com.solsazo.icity.abaga.receiver;

import android.content.Context;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.solsazo.icity.utils.AndroidUtils;
import com.solsazo.icity.utils.StringUtils;

public class JGPushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        if (!StringUtils.isEmpty(customMessage.message)) {
            AndroidUtils.showNotification(context, customMessage.message);
        }
    }

    @Override
    public void onRegister(Context context, String regId) {
        if (StringUtils.isNotEmpty(regId)) {
            // Entry index 1 holds the JPush id; XMMessageReceiver saves its id under index 0.
            AndroidUtils.saveEntry(1, regId);
        }
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        // Only the base class handling runs for connection changes.
        super.onConnected(context, isConnected);

    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {

    }
}
