// Stand-in for Alipay's PayTask (a payment service that can't be had here). It answers unpaid
// ("6001"); only a test's own call to answerNextPayment sets another answer, for one payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> nextAnswer;

    /**
     * The activity is dropped; Alipay's PayTask shows its payment screens with it.
     */
    public PayTask(Activity activity) {
    }

    public static synchronized void answerNextPayment(Map<String, String> answer) {
        nextAnswer = answer;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            if (nextAnswer != null) {
                Map<String, String> answer = nextAnswer;
                nextAnswer = null;
                return answer;
            }
        }
        Map<String, String> unpaid = new HashMap<String, String>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("result", "");
        unpaid.put("memo", "not paid");
        return unpaid;
    }
}
