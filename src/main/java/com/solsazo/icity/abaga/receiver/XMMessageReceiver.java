/*
 * Receives Xiaomi push callbacks: pass-through messages are shown as notifications and a
 * successful registration stores its id, while notification arrival, clicks and other command
 * results are ignored.
 */
package com.solsazo.icity.abaga.receiver;

import android.content.Context;

import com.solsazo.icity.utils.AndroidUtils;
import com.solsazo.icity.utils.StringUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XMMessageReceiver extends PushMessageReceiver {
    /**
     * Last id from a successful register result; written only by onReceiveRegisterResult.
     */
    private String registrationId;

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AndroidUtils.showNotification(context, message.getContent());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The id is the first command argument; a null or empty list yields null, which the empty
        // check below keeps from being saved.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // Only result code 0 counts as success. Example: command "register", code 0, arguments
            // ["abc"] saves "abc" under entry index 0; any other code leaves the field and storage
            // untouched.
            if (message.getResultCode() == 0L) {
                registrationId = cmdArg1;
                if (StringUtils.isNotEmpty(registrationId)) {
                    AndroidUtils.saveEntry(0, registrationId);
                }
            }
        }
    }
}
