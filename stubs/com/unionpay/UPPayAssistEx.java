/*
 * Stand-in for UnionPay's payment client (UPPayAssistEx). The payment platform is a billing service
 * that is not rebuilt here. Like the real client it answers through the calling activity's
 * onActivityResult with an Intent whose extra "pay_result" is "success", "fail" or "cancel".
 * The real client starts its own pay screen for a result; this one has no screen, so it posts the
 * answer to the main thread and calls the activity's onActivityResult itself (by reflection, as that
 * method is protected in Activity). This works alike under Robolectric (run when the test idles the
 * main looper) and on a device, and needs no manifest entry.
 * With nobody paying, the answer is "cancel"; a test's own call to setNextPayResult decides the next.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class UPPayAssistEx {

    private static final int REQUEST_CODE = 10;
    private static String nextResult;

    /**
     * Test hook (not in the real client): "success" or "fail" for the next payment. Later
     * payments answer "cancel" again.
     */
    public static synchronized void setNextPayResult(String result) {
        nextResult = result;
    }

    private static synchronized String takeResult() {
        String result = nextResult == null ? "cancel" : nextResult;
        nextResult = null;
        return result;
    }

    /**
     * Pays the transaction number tn; mode "00" is production, "01" the test environment.
     * Returns 0 when the pay screen starts, -1 when it cannot.
     */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        // spId, sysProvider and mode are ignored here. No screen starts, and the answer comes only
        // through the reflective call below.
        if (!(context instanceof Activity) || TextUtils.isEmpty(tn)) {
            return -1;
        }
        final Activity activity = (Activity) context;
        final Intent data = new Intent();
        data.putExtra("pay_result", takeResult());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return 0;
    }
}
