// Stand-in for JPush (its push server can't be had here). init gives the app's JPush receiver a
// registration id computed on the device; messages arrive as ACTION_MESSAGE broadcasts.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "registrationId";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";

    public static void init(Context context, String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Real JPush ids come from its server; here the same app key, Android id and package
        // always give the same id.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes((appKey + "/" + androidId + "/" + context.getPackageName()).getBytes())
                .toString().replace("-", "");
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        context.sendBroadcast(intent);
    }
}
