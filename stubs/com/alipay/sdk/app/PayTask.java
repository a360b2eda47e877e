/*
 * Stand-in for Alipay's app-pay client (PayTask). The payment platform is a billing service that is
 * not rebuilt here: this class only answers as the real client does. Like the real payV2 it blocks
 * the calling thread and returns resultStatus / result / memo. With nobody paying, the answer is
 * "6001" (cancelled by the user); a test's own call to setNextResultStatus decides the next answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    /**
     * Test hook (not in the real client): the answer to the next payV2 call, e.g. "9000" paid,
     * "4000" failed, "8000" processing. Later calls answer "6001" again.
     */
    public static synchronized void setNextResultStatus(String status) {
        nextStatus = status;
    }

    private static synchronized String takeStatus() {
        String status = nextStatus == null ? "6001" : nextStatus;
        nextStatus = null;
        return status;
    }

    /**
     * Pays the order string; must not be called on the main thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // The real payV2 shows a pay screen. This one answers at once and ignores showPayLoading.
        String status = takeStatus();
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? orderInfo : "");
        result.put("memo", "9000".equals(status) ? "" : "order not paid");
        return result;
    }
}
