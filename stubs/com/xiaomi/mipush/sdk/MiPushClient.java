// Stand-in for Xiaomi push (its push server can't be had here). registerPush gives the app's
// receiver a registration id computed on the device, as a "register" command result; messages
// arrive as ACTION_RECEIVE_MESSAGE broadcasts carrying a MiPushMessage.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_MESSAGE = "message";

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes((appId + "/" + appKey + "/" + androidId).getBytes()).toString();
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        // The result code is always 0 here, where the real client reports a failed registration
        // with a nonzero code.
        intent.putExtra(EXTRA_COMMAND, new MiPushCommandMessage("register", 0L, Collections.singletonList(id)));
        context.sendBroadcast(intent);
    }
}
