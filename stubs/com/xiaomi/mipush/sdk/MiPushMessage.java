// Stand-in for Xiaomi push (its push server can't be had here): a pushed message; passThrough 1
// is a pass-through message for the app, 0 a notification.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String content;
    private final int passThrough;

    public MiPushMessage(String content, int passThrough) {
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getContent() {
        return content;
    }

    public int getPassThrough() {
        return passThrough;
    }
}
