// Stand-in for the WeChat OpenSDK (WeChat is not on this host): a shared message and its media object.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * The SDK's interface also has unserialize, type and checkArgs.
     */
    public interface IMediaObject {
        void serialize(Bundle bundle);
    }
}
