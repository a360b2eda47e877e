/*
 * Builds a WeChat PayReq from the server's order JSON, sends it through one IWXAPI kept by this
 * instance, and maps the reply received in onResp to PayManager. When pay cannot send the request,
 * it reports PAY_FAILED at once instead of waiting for onResp.
 */
package com.xxx.sdk.plugin.pay.weixin;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.data.PluginSdkConfig;
import com.xxx.sdk.plugin.pay.IPayPlugin;
import com.xxx.sdk.plugin.service.PayManager;

import org.json.JSONObject;

/**
 * 微信支付：orderInfo 是服务器返回的预支付参数 JSON
 * （appid、partnerid、prepayid、package、noncestr、timestamp、sign），
 * 组成 PayReq 发给微信；微信的应答（errCode）回报 PayManager。
 */
public class WXPayPlugin implements IPayPlugin, IWXAPIEventHandler {

    /**
     * Created on the first pay with that order's appId and reused afterwards, so a later order
     * with a different appId still goes through the first order's API object.
     */
    private IWXAPI api;

    @Override
    public void pay(Activity context, String orderInfo) {
        try {
            PluginSdkConfig config = PayManager.getInstance().getSdkConfig();
            JSONObject json = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            // appid and partnerid fall back to the SDK config when the JSON lacks them; the other
            // missing fields become empty strings.
            req.appId = json.optString("appid", config.getWxAppID());
            req.partnerId = json.optString("partnerid", config.getWxParterID());
            req.prepayId = json.optString("prepayid");
            // Without a package key, the fixed value Sign=WXPay is used.
            req.packageValue = json.optString("package", "Sign=WXPay");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            req.sign = json.optString("sign");

            if (api == null) {
                api = WXAPIFactory.createWXAPI(context.getApplicationContext(), req.appId);
                api.setEventHandler(this);
            }
            // registerApp runs on every pay, not only when the API object is created.
            api.registerApp(req.appId);
            if (!api.sendReq(req)) {
                Log.e("XSDK", "weixin pay request not sent");
                PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
            }
        } catch (Exception e) {
            Log.e("XSDK", "weixin pay failed:" + e.getMessage());
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("XSDK", "weixin pay result:" + resp.errCode);
        // Only ERR_OK counts as success and only ERR_USER_CANCEL as cancel; every other code is
        // reported as failure.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            PayManager.getInstance().paySucCallback("pay success");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_CANCEL);
        } else {
            PayManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED);
        }
    }
}
