// Stand-in for JPush (its push server can't be had here): a custom (in-app) message.
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    /**
     * JPush's CustomMessage also carries messageId, extra and contentType.
     */
    public String message;
}
