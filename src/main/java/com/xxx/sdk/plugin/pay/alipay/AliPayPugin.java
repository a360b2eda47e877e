/*
 * Starts an Alipay payment inside a Runnable passed to GUtils.runInThread, then turns the returned
 * resultStatus string into one PayManager callback.
 */
package com.xxx.sdk.plugin.pay.alipay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.pay.IPayPlugin;
import com.xxx.sdk.plugin.service.PayManager;

import java.util.Map;

/**
 * 支付宝支付：PayTask.payV2 会阻塞调用线程，所以在工作线程里调用，
 * 再按 resultStatus 回报 PayManager（9000 成功，6001 取消，8000/6004 结果未知，其余失败）。
 */
public class AliPayPugin implements IPayPlugin {

    @Override
    public void pay(final Activity context, final String orderInfo) {
        GUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                // payV2 returns only when the Alipay flow ends. The callbacks below therefore run
                // on whatever thread runInThread uses, not necessarily the UI thread.
                Map<String, String> result = new PayTask(context).payV2(orderInfo, true);
                String status = result.get("resultStatus");
                Log.d("XSDK", "alipay result:" + result);
                // A missing resultStatus gives null, which matches none of the codes and is
                // reported as PAY_FAILED.
                if ("9000".equals(status)) {
                    PayManager.getInstance().paySucCallback("pay success");
                } else if ("6001".equals(status)) {
                    PayManager.getInstance().payFailCallback(PayStateCode.PAY_CANCEL);
                } else if ("8000".equals(status) || "6004".equals(status)) {
                    PayManager.getInstance().payFailCallback(PayStateCode.PAY_UNKNOWN);
                } else {
                    PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
                }
            }
        });
    }
}
