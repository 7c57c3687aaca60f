/*
 * Covers WeChat and Alipay through the page bridge on the MainPageCase activity. Login and open
 * are page actions 2 and 5 on h2anr; payments and mini-program shares are requests 0, 3 and 5 on
 * a2hse2ac. Replies come back through WXEntryActivity and WXPayEntryActivity. Requests are caught
 * as started activities aimed at the WeChat package, and outcomes come back as page events in the
 * web view's last URL or as intents to core services 143 and 150. Tests that expect WeChat to
 * receive a request call installWeChat first.
 */
package com.solsazo.icity.abaga.wxapi;

import static com.solsazo.icity.TestSupport.lastUrl;
import static com.solsazo.icity.TestSupport.waitFor;
import static com.solsazo.icity.TestSupport.waitForCoreService;
import static org.junit.Assert.*;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.solsazo.icity.MainPageCase;
import com.solsazo.icity.TestSupport;
import com.solsazo.icity.utils.DS;
import com.solsazo.icity.utils.ResourcesDownloader;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat and Alipay: page actions 2 and 5, web requests 0, 1 and 3/5, and WeChat's callbacks. */
public class WeChatTest extends MainPageCase {

    /**
     * Makes the page call and returns the first javascript: URL that follows, which is how page
     * events are delivered.
     */
    private String eventAfter(String action, String args) throws Exception {
        page.call(action, "Bridge1", args);
        waitFor(() -> lastUrl(main).startsWith("javascript:"));
        return lastUrl(main);
    }

    /**
     * Takes the next started activity and checks that it is aimed at the WeChat package.
     */
    private Intent sentToWeChat() throws Exception {
        Intent sent = TestSupport.waitForActivity();
        assertTrue(sent.toString().contains(WXAPIFactory.WECHAT_PACKAGE));
        return sent;
    }

    @Test
    public void loginAndOpenNeedWeChat() throws Exception {
        // Without WeChat installed, action 2 answers with event code 0 instead of starting
        // anything.
        assertTrue(eventAfter("h2anr", "[2]").contains("{info:{\"code\":0}}"));
        installWeChat();
        page.call("h2anr", "Bridge1", "[2]");
        Intent auth = sentToWeChat();
        // Login sends an auth request of type 1 with scope snsapi_userinfo.
        assertEquals(1, auth.getIntExtra("wx_type", 0));
        assertEquals("snsapi_userinfo", auth.getStringExtra("wx_scope"));
        page.call("h2anr", "Bridge1", "[5]");
        assertEquals("com.tencent.mm.ui.LauncherUI", sentToWeChat().getComponent().getClassName());
    }

    /**
     * Loading about:blank first makes sure the waitFor below matches only the event produced by
     * this reply.
     */
    private String replyFromWeChat(Class<? extends android.app.Activity> entry, int type, int errCode) throws Exception {
        ((android.webkit.WebView) TestSupport.cordovaView(main).getView()).loadUrl("about:blank");
        Intent reply = new Intent(app, entry).putExtra("wx_type", type).putExtra("wx_errCode", errCode).putExtra("wx_code", "c1");
        Robolectric.buildActivity(entry, reply).setup();
        waitFor(() -> lastUrl(main).startsWith("javascript:"));
        return lastUrl(main);
    }

    @Test
    public void weChatRepliesBecomeEvents() throws Exception {
        // A successful type 1 reply gives event 10 and sends a value containing the reply's code
        // c1 to service 150.
        assertTrue(replyFromWeChat(WXEntryActivity.class, 1, 0).contains("{info:{\"code\":10}}"));
        assertEquals("icity-wechat-id,c1,3", waitForCoreService(150).getStringExtra("content"));
        // Each row is reply type, error code and expected event code. For example, {1, -2, 1}
        // means a type 1 reply with error -2 gives event 1. Type 5 replies go through
        // WXPayEntryActivity and the others through WXEntryActivity.
        int[][] expected = {{1, -2, 1}, {1, -4, 2}, {2, 0, 7}, {2, -4, 8}, {5, -1, 14}};
        for (int[] e : expected) {
            Class<? extends android.app.Activity> entry = e[0] == 5 ? WXPayEntryActivity.class : WXEntryActivity.class;
            assertTrue(replyFromWeChat(entry, e[0], e[1]).contains("{info:{\"code\":" + e[2] + "}}"));
        }
    }

    @Test
    public void alipayPaidOrNot() throws Exception {
        // rpwa 1 sends the order through PayTask, and rpori carries the base64 order string; with
        // no answer queued, the page gets event 14.
        String order = "[0,\"{'rpwa':1,'rpori':'" + DS.encodeBase64("order=1").trim() + "'}\"]";
        assertTrue(eventAfter("a2hse2ac", order).contains("{info:{\"code\":14}}"));

        Map<String, String> paid = new HashMap<String, String>();
        paid.put("resultStatus", "9000");
        paid.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"A-77\"}}");
        // Queues a resultStatus 9000 answer for the next payment, and the out_trade_no inside
        // result is what reaches service 143.
        PayTask.answerNextPayment(paid);
        page.call("a2hse2ac", "Bridge1", order);
        assertEquals("A-77", waitForCoreService(143).getStringExtra("content"));
    }

    @Test
    public void weChatPayThenItsCompletionQueriesTheOrder() throws Exception {
        installWeChat();
        String pay = DS.encodeBase64("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}").trim();
        // Without tradeNo, the WeChat pay request answers with event 14.
        assertTrue(eventAfter("a2hse2ac", "[0,\"{'rpwa':0,'rpori':'" + pay + "'}\"]").contains("{info:{\"code\":14}}"));

        // With tradeNo present, a type 5 request carrying the prepayid goes to WeChat.
        page.call("a2hse2ac", "Bridge1", "[0,\"{'rpwa':0,'tradeNo':'W-9','rpori':'" + pay + "'}\"]");
        Intent request = sentToWeChat();
        assertEquals(5, request.getIntExtra("wx_type", 0));
        assertEquals("pp", request.getStringExtra("wx_prepayId"));

        // The successful pay reply gives event 10 and sends the earlier tradeNo W-9 to service
        // 143.
        replyFromWeChat(WXPayEntryActivity.class, 5, 0);
        assertTrue(lastUrl(main).contains("{info:{\"code\":10}}"));
        assertEquals("W-9", waitForCoreService(143).getStringExtra("content"));
    }

    @Test
    public void miniProgramShareTakesTheResourceImageOrTheIcon() throws Exception {
        installWeChat();
        // %20 in the title is URL-decoded to a space in wx_title.
        String share = "[3,\"{'appId':'gh_1','title':'City%20card','url':'pages/card',"
                + "'webpageUrl':'http://localhost:8765/site','imageName':'card.png'}\"]";
        page.call("a2hse2ac", "Bridge1", share);
        Intent withIcon = sentToWeChat();
        assertEquals("City card", withIcon.getStringExtra("wx_title"));
        assertEquals("gh_1", withIcon.getStringExtra("wx_userName"));
        // With no card.png in the resources dir, the thumbnail still has bytes, taken from
        // elsewhere.
        assertTrue(withIcon.getByteArrayExtra("wx_thumbData").length > 0);

        // Writing card.png into the resources dir makes the next share, sent as request 5, use
        // exactly those bytes as its thumbnail.
        ResourcesDownloader.getResourcesDir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ResourcesDownloader.getResourcesDir(), "card.png"))) {
            out.write(new byte[]{1, 2, 3});
        }
        page.call("a2hse2ac", "Bridge1", share.replace("[3,", "[5,"));
        assertArrayEquals(new byte[]{1, 2, 3}, sentToWeChat().getByteArrayExtra("wx_thumbData"));
    }
}
