/*
 * Starts a UnionPay payment and reports its outcome to PayManager. pay reports only a failure to
 * start. Success, cancel or failure arrive through handlePayResult, which the calling screen must
 * invoke with the result Intent.
 */
package com.xxx.sdk.plugin.pay.upmp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unionpay.UPPayAssistEx;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.pay.IPayPlugin;
import com.xxx.sdk.plugin.service.PayManager;

/**
 * 银联支付：orderInfo 是交易流水号（tn），交给银联客户端；客户端的结果回到调用界面的
 * onActivityResult，界面再交给 handlePayResult（extra "pay_result": success/fail/cancel）。
 */
public class UnionPayPlugin implements IPayPlugin {

    @Override
    public void pay(Activity context, String orderInfo) {
        // "00" 正式环境，"01" 测试环境
        String mode = PayManager.getInstance().getSdkConfig().isUnionTestMode() ? "01" : "00";
        int ret = UPPayAssistEx.startPay(context, null, null, orderInfo, mode);
        // A non-zero return means the payment could not be started, so failure is reported at
        // once.
        if (ret != 0) {
            Log.e("XSDK", "union pay start failed:" + ret);
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
        }
    }

    /**
     * 处理银联客户端的支付结果；不是银联结果的 Intent（无 "pay_result"）不处理。
     */
    public void handlePayResult(Intent data) {
        if (data == null || data.getStringExtra("pay_result") == null) {
            return;
        }
        String result = data.getStringExtra("pay_result");
        Log.d("XSDK", "union pay result:" + result);
        // Matching ignores case, so "SUCCESS" also counts as success; any other value, such as
        // "fail", is treated as failure.
        if ("success".equalsIgnoreCase(result)) {
            PayManager.getInstance().paySucCallback("pay success");
        } else if ("cancel".equalsIgnoreCase(result)) {
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_CANCEL);
        } else {
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
        }
    }
}
