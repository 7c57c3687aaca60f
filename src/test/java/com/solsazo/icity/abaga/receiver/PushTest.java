/*
 * Checks push handling in the application. JPush and Xiaomi pass-through messages become system
 * notifications, and tapping one opens MainActivity with the message. Push registration ids are
 * stored and are reported again only when they change. deliver sends a broadcast limited to the
 * app's package and drains the main looper so receivers have run before the assertions.
 * Registration is triggered by boot completion and by initPush, with C11 and C12 in ConfigPrefs as
 * the state they share.
 */
package com.solsazo.icity.abaga.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solsazo.icity.abaga.MainActivity;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.DS;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push ids, push messages as notifications, and a tap on one. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final ICityApp app = ICityApp.getInstance();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void deliver(Intent broadcast) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jpushMessageShowsANotificationThatOpensMainWithTheCode() throws Exception {
        // An empty message produces no notification.
        deliver(new Intent(JPushInterface.ACTION_MESSAGE).putExtra(JPushInterface.EXTRA_MESSAGE, ""));
        assertEquals(0, shadowOf(notifications).size());

        // The message's title and content fields become the notification's title and text.
        String message = "{\"title\":\"Water cut\",\"content\":\"Tomorrow 9-12\"}";
        deliver(new Intent(JPushInterface.ACTION_MESSAGE).putExtra(JPushInterface.EXTRA_MESSAGE, message));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Water cut", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tomorrow 9-12", shown.extras.getString(Notification.EXTRA_TEXT));

        // Fires the tap intent and idles the looper so the started activity is recorded.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The whole raw message is passed as the code extra, with alfnpd false.
        assertEquals(message, main.getStringExtra("code"));
        assertFalse(main.getBooleanExtra("alfnpd", true));
    }

    @Test
    public void xiaomiPassThroughShowsANotification() {
        deliver(new Intent(MiPushClient.ACTION_RECEIVE_MESSAGE).putExtra(MiPushClient.EXTRA_MESSAGE,
                new MiPushMessage("{\"title\":\"Bus 3\",\"content\":\"Route changed\"}", 1)));
        assertEquals("Bus 3", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void registrationIdsAreStoredAndReportedAgainOnlyWhenChanged() throws Exception {
        // C11 is set before boot so the test can see registration clear it.
        ConfigPrefs.setBoolean(app, "C11", true);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // C12 holds base64 of a JSON object whose keys "0" and "1" must both be non-empty after
        // boot.
        JSONObject ids = new JSONObject(DS.decodeBase64(ConfigPrefs.getString(app, "C12", "")));
        assertTrue(ids.getString("0").length() > 0);
        assertTrue(ids.getString("1").length() > 0);
        assertFalse(ConfigPrefs.getBoolean(app, "C11", true));

        // A second initPush with unchanged ids leaves C11 set and C12 identical, so nothing new is
        // stored.
        ConfigPrefs.setBoolean(app, "C11", true);
        app.initPush();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigPrefs.getBoolean(app, "C11", false));
        assertEquals(ids.toString(), DS.decodeBase64(ConfigPrefs.getString(app, "C12", "")));
    }
}
