/*
 * Receives WeChat SDK results of type 5 and reports them as local broadcasts: success on action
 * "a2hse2ac" with code 1, a communication error or cancel on "a2hnoti" with code 14. Intents reach
 * the SDK from onCreate and onNewIntent as in WXEntryActivity.
 */
package com.solsazo.icity.abaga.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsazo.icity.abaga.R;
import com.solsazo.icity.context.ICityApp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_entryactivity);

        ICityApp.getInstance().getWxApi().handleIntent(getIntent(), this);
    }

    // Mandatory
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent matches what the SDK handles.
        this.setIntent(intent);
        ICityApp.getInstance().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type is ignored and the activity stays open.
        if (resp.getType() == 5) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Intent intent = new Intent();
                    intent.setAction("a2hse2ac");
                    intent.putExtra("code", 1);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    this.finish();
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    intent = new Intent();
                    intent.setAction("a2hnoti");
                    intent.putExtra("code", 14);
                    ICityApp.getInstance().sendLocalBroadcast(intent);
                    this.finish();
                    break;
                // Other error codes, such as ERR_AUTH_DENIED, send nothing and do not finish the
                // activity.
                default:
                    break;
            }
        }
    }
}
