// Stand-in for the WeChat OpenSDK (WeChat is not on this host). Requests go to the WeChat package
// (com.tencent.mm) as an activity intent carrying the request's fields; replies come back as an
// intent whose extras wx_type, wx_errCode and wx_code become a BaseResp.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.opensdk.REQUEST";

    /**
     * checkSignature is ignored in this stub, while the real OpenSDK factory uses it to decide
     * whether WeChat's app signature is checked.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle fields = new Bundle();
                req.toBundle(fields);
                Intent intent = new Intent(ACTION_REQUEST);
                intent.setPackage(WECHAT_PACKAGE);
                intent.putExtras(fields);
                intent.putExtra("wx_appId", appId);
                intent.putExtra("wx_callerPackage", context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only onResp is ever called here; the real OpenSDK also hands requests that come
                // from WeChat to the handler's onReq.
                if (intent == null || !intent.hasExtra("wx_type")) {
                    return false;
                }
                int type = intent.getIntExtra("wx_type", 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx_code");
                    resp = auth;
                } else {
                    resp = new BaseResp(type);
                }
                resp.errCode = intent.getIntExtra("wx_errCode", BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
