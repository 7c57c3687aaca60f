// Stand-in for the WeChat OpenSDK (WeChat is not on this host): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    /** Writes the request's fields, as sent to WeChat. */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_type", getType());
        bundle.putString("wx_transaction", transaction);
    }
}
