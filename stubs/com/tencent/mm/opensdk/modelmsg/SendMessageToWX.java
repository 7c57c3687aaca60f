// Stand-in for the WeChat OpenSDK (WeChat is not on this host): the share request (type 2).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        /**
         * The SDK has further scenes, such as WXSceneFavorite (2).
         */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("wx_scene", scene);
            bundle.putString("wx_title", message.title);
            bundle.putString("wx_description", message.description);
            bundle.putByteArray("wx_thumbData", message.thumbData);
            if (message.mediaObject != null) {
                message.mediaObject.serialize(bundle);
            }
        }
    }
}
