// Stand-in for the support library's notification builder (kept under its obfuscated name): hands
// on to NotificationCompat.Builder of the support library 28.0.0.
package android.support.v4.a.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class d_2 {
    private final NotificationCompat.Builder builder;

    public d_2(Context context) {
        builder = new NotificationCompat.Builder(context);
    }

    /** Title. */
    public d_2 a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Text. */
    public d_2 b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Time shown. */
    public d_2 a(long when) {
        builder.setWhen(when);
        return this;
    }

    /** What a tap sends. */
    public d_2 a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Small icon. */
    public d_2 a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Large icon. */
    public d_2 a(Bitmap icon) {
        builder.setLargeIcon(icon);
        return this;
    }

    /** Accent colour. */
    public d_2 d(int color) {
        builder.setColor(color);
        return this;
    }

    /** Cancelled on tap. */
    public d_2 a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** Defaults (sound, vibration, lights). */
    public d_2 b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Priority. */
    public d_2 c(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** Visibility on the lock screen. */
    public d_2 e(int visibility) {
        builder.setVisibility(visibility);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
