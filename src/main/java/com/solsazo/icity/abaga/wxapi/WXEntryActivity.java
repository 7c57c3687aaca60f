/*
 * Receives WeChat SDK results and turns them into local broadcasts with action "a2hnoti". The
 * shared WeChat API object from ICityApp parses the launching intent, or a later one delivered
 * through onNewIntent, and calls back onResp. A successful auth reply also starts CoreService with
 * code 150 carrying the auth code. The activity finishes after each handled result but stays open
 * when the type or error code matches no case.
 */
package com.solsazo.icity.abaga.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.service.CoreService;
import com.solsazo.icity.utils.ICity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wx_entryactivity);

        // The layout is set first, then the SDK dispatches the launch intent to this activity's
        // onReq or onResp.
        ICityApp.getInstance().getWxApi().handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent the SDK handles
        // next.
        this.setIntent(intent);
        ICityApp.getInstance().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        int result = resp.errCode;
        int type = resp.getType();
        ICityApp app;
        Intent intent;

        // Type 1 is treated as an auth reply, since its response is cast to SendAuth.Resp; type 2
        // has its own codes below; any other type is ignored.
        if (type == 1) {
            switch (result) {
                case BaseResp.ErrCode.ERR_OK:
                    String code = ((SendAuth.Resp) resp).code;

                    app = ICityApp.getInstance();
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    // Broadcast codes per outcome: auth success 10, cancel 1, denied 2; type 2
                    // success 7, cancel or denied 8.
                    intent.putExtra("code", 10);
                    app.sendLocalBroadcast(intent);

                    intent = new Intent();
                    intent.setClass(ICityApp.getInstance(), CoreService.class);
                    intent.setAction("localservice.action");
                    intent.putExtra("code", 150);
                    // Content is setting 5, the auth code and 3 joined by commas; for setting "u1"
                    // and code "abc" it is "u1,abc,3". A null setting becomes the text null
                    // through string concatenation.
                    intent.putExtra("content", ICity.getSetting(this, 5) + "," + code + ",3");
                    ICityApp.getInstance().startService(intent);
                    this.finish();
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 1);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    this.finish();
                    break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 2);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    this.finish();
                    break;

                // Other error codes send nothing and leave the activity open.
                default:
                    break;

            }
        } else if (type == 2) {
            switch (result) {
                case BaseResp.ErrCode.ERR_OK:
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 7);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 8);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    }
}
