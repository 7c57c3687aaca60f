// Stand-in for the WeChat OpenSDK (WeChat is not on this host): a shared mini program.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
    /**
     * The SDK also has test (1) and preview (2) types.
     */
    public static final int MINIPROGRAM_TYPE_RELEASE = 0;

    public String webpageUrl;
    public String userName;
    public String path;
    public int miniprogramType;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_webpageUrl", webpageUrl);
        bundle.putString("wx_userName", userName);
        bundle.putString("wx_path", path);
        bundle.putInt("wx_miniprogramType", miniprogramType);
    }
}
