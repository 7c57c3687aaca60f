// Stand-in for the WeChat OpenSDK (WeChat is not on this host): shared text.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_text", text);
    }
}
