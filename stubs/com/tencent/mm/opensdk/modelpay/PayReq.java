// Stand-in for the WeChat OpenSDK (WeChat is not on this host): the pay request (type 5).
package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    /**
     * The SDK's PayReq also carries extData and signType.
     */
    public String sign;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("wx_payAppId", appId);
        bundle.putString("wx_partnerId", partnerId);
        bundle.putString("wx_prepayId", prepayId);
        bundle.putString("wx_packageValue", packageValue);
        bundle.putString("wx_nonceStr", nonceStr);
        bundle.putString("wx_timeStamp", timeStamp);
        bundle.putString("wx_sign", sign);
    }
}
