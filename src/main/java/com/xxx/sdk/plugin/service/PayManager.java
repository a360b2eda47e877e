/*
 * Runs one payment from order request to result. parseExtraData loads the config and the order
 * from the launching Activity's intent. Each payWith method stores the caller's Handler, then on a
 * worker Runnable posts a signed order request to the configured URL. The server reply reaches
 * that Handler as message 110 carrying a PluginOrderResult, which callPayPlugin consumes: it
 * reports success for XCOIN or passes orderInfo to a cached platform plugin. Every outcome reaches
 * the same Handler as message 111 with a PayStateCode. The config and the last Handler are shared,
 * so a config must be set before paying, and a newer pay call redirects callbacks.
 */
package com.xxx.sdk.plugin.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.constants.ServerStateCode;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.data.PluginOrderResult;
import com.xxx.sdk.plugin.data.PluginPayOrder;
import com.xxx.sdk.plugin.data.PluginSdkConfig;
import com.xxx.sdk.plugin.pay.IPayPlugin;
import com.xxx.sdk.plugin.pay.alipay.AliPayPugin;
import com.xxx.sdk.plugin.pay.upmp.UnionPayPlugin;
import com.xxx.sdk.plugin.pay.weixin.WXPayPlugin;
import com.xxx.sdk.widgets.SimpleProgressDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayManager {
    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    private static PayManager instance;
    private PluginSdkConfig config;
    private Map<PayPlatformType, IPayPlugin> payPlugins = new HashMap<PayPlatformType, IPayPlugin>();
    /**
     * Replaced on each pay call. Both result callbacks post to it, so they need a pay call first.
     */
    private Handler handler;
    private SimpleProgressDialog progressDialog;

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void setSdkConfig(PluginSdkConfig config) {
        this.config = config;
    }
    public PluginSdkConfig getSdkConfig(){
        return this.config;
    }

    /**
     * Reads the JSON extras "sdkConfig" and "payData". As a side effect it replaces the shared
     * config. A missing config extra ends in fromJSON's catch and leaves defaults.
     */
    public PluginPayOrder parseExtraData(Activity context) {
        Intent it = context.getIntent();
        String config = it.getStringExtra("sdkConfig");
        PluginSdkConfig cf = new PluginSdkConfig();
        setSdkConfig(cf.fromJSON(config));

        String value = it.getStringExtra("payData");
        PluginPayOrder order = new PluginPayOrder();
        return order.fromJSON(value);
    }

    /**
     * 获取订单后用于调用支付插件
     */
    public void callPayPlugin(Activity context, PluginOrderResult result) {
        try {
            IPayPlugin payPlugin = getPayPlugin(result.getType());
            String content = result.getResult();
            Log.d("XSDK", "get order returned:" + content);
            JSONObject json = new JSONObject(content);
            // An order counts as obtained only when "code" is present and equals
            // ServerStateCode.SUCCESS. Any other reply is a failure, even after a successful HTTP
            // call.
            if (json.has("code") && json.getInt("code") == ServerStateCode.SUCCESS) {
                // getPayPlugin has no entry for XCOIN, so a coin order is reported successful
                // straight from the server reply.
                if (result.getType()== PayPlatformType.XCOIN){
                    paySucCallback("pay success");
                }else {
                    payPlugin.pay(context,json.getString("orderInfo"));
                }
            }else{
                // The server's "reason" is logged and shown as a toast, and the failure itself is
                // reported as PAY_FAILED.
                String msg=json.optString("reason","未知错误");
                Log.e("XSDK", "pay failed.<<get order failed.:" + msg);
                Log.e("XSDK", "pay failed.<<get order failed.");
                payFailCallback(PayStateCode.PAY_FAILED);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Bad JSON or a missing "orderInfo" lands here and becomes PAY_FAILED.
            Log.e("XSDK", e.getMessage());
            payFailCallback(PayStateCode.PAY_FAILED);
            e.printStackTrace();
        }
    }

    /**
     * 支付宝支付
     */
    public void payWithAlipay(Context context, PluginPayOrder params, final int orderType, Handler handler) {
        pay(context, PayPlatformType.ALIPAY, orderType, params, handler);
    }

    /**
     * 微信支付
     */
    public void payWithWeixin(Context context, PluginPayOrder params, final int orderType, Handler handler) {
        pay(context, PayPlatformType.WEIXIN, orderType, params, handler);
    }

    /**
     * 银联支付
     */
    public void payWithUpmp(Context context, PluginPayOrder params, final int orderType, Handler handler) {
        pay(context, PayPlatformType.UNION, orderType, params, handler);
    }

    /**
     * 应用币支付
     */
    public void payWithCoin(Context context, PluginPayOrder params, Handler handler) {
        // Coin payments always send orderType 1.
        pay(context, PayPlatformType.XCOIN, 1, params, handler);
    }

    /**
     * 调用微信H5支付
     */
    public void payWithWxH5(Context context, PluginPayOrder params, final int orderType, Handler handler) {
        pay(context, PayPlatformType.WEIXINH5, orderType, params, handler);
    }

    private void pay(Context context, final PayPlatformType type, final int orderType, final PluginPayOrder params, final Handler handler) {
        // Stored before the worker runs so that payFailCallback, fired from the Runnable or the
        // HTTP listener, has a target.
        this.handler = handler;

        GUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    reqOrderInfo(type, orderType, params, handler);
                } catch (Exception e) {
                    payFailCallback(PayStateCode.PAY_FAILED);
                    e.printStackTrace();
                }
            }
        });
    }

    private void reqOrderInfo(final PayPlatformType payType, int orderType, PluginPayOrder params, final Handler handler) {
        final String appID = config.getAppID();
        String appKey = config.getAppKey();
        // Maps the platform to the server's payType: ALIPAY 1, UNION 2, WEIXIN 3, XCOIN 4,
        // WEIXINH5 7. Any other enum value sends 0.
        int type = 0;
        switch (payType) {
            case ALIPAY:
                type = 1;
                break;
            case WEIXIN:
                type = 3;
                break;
            case UNION:
                type = 2;
                break;
            case XCOIN:
                type=4;
                break;
            case WEIXINH5:
                type=7;
                break;
        }
        // LinkedHashMap keeps insertion order, so md5Sign and the post see the fields in the order
        // listed below.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("uid", params.getUid());
        data.put("payType", "" + type);
        data.put("orderType", "" + orderType);
        data.put("price", "" + params.getPrice());
        data.put("gameAppId", appID);
        data.put("productID", params.getProductID());
        data.put("productName", params.getProductName());
        data.put("productDesc", params.getProductDesc());
        data.put("roleID", params.getRoleID());
        data.put("roleName", params.getRoleName());
        data.put("roleLevel", params.getRoleLevel());
        data.put("serverID", params.getServerID());
        data.put("serverName", params.getServerName());
        data.put("vip", params.getVip());
        data.put("extra", params.getExtra());
        data.put("accessToken", params.getToken());
        // Current milliseconds, so two otherwise identical requests still carry different
        // signatures.
        data.put("time", "" + System.currentTimeMillis());
        data.put("notifyUrl", params.getPayNotifyUrl());
        data.put("subChannelID", ""+params.getSubChannelID());
        // Signed over the map as built so far with appKey. It goes in last, so any field added
        // after this line is not part of the signing input.
        data.put("sign", GUtils.md5Sign(data, appKey));

        String url=config.getOrderUrl();
        Log.d("XSDK", "order url:" + url);
        HttpClient.getInstance().post(url, data, new IHttpClientListener() {
            @Override
            public void onSuccess(String content) {
                Log.d("XSDK", "get order result:" + content);
                Message msg = handler.obtainMessage();
                // Pairs the raw reply with payType so callPayPlugin can pick the plugin later.
                PluginOrderResult result = new PluginOrderResult(content, payType);
                // 110: 订单获取完成
                msg.what = 110;
                msg.obj = result;
                handler.sendMessage(msg);
            }

            @Override
            public void onFail() {
                Log.e("XSDK", "get order failed.");
                // A transport failure is reported like a rejected order, as PAY_FAILED.
                payFailCallback(PayStateCode.PAY_FAILED);
            }
        });
    }

    /**
     * Creates one plugin per platform on first use and caches it in payPlugins, so later calls
     * return the same instance. XCOIN and WEIXINH5 have no case, so the result for them is null.
     */
    public IPayPlugin getPayPlugin(PayPlatformType platformType) {
        if (payPlugins.get(platformType) == null) {
            switch (platformType) {
                case ALIPAY:
                    payPlugins.put(PayPlatformType.ALIPAY, new AliPayPugin());
                    break;
                case WEIXIN:
                    payPlugins.put(PayPlatformType.WEIXIN, new WXPayPlugin());
                    break;
                case UNION:
                    payPlugins.put(PayPlatformType.UNION, new UnionPayPlugin());
                    break;
            }
        }
        return payPlugins.get(platformType);
    }

    /**
     * Posts message 111 with the code boxed as an Integer to the Handler from the last pay call.
     */
    public void payFailCallback(int code) {
        Message msg = new Message();
        // 111: 支付结果回调
        msg.what = 111;
        msg.obj = code;
        handler.sendMessage(msg);
    }

    /**
     * Uses the same message id as payFailCallback, so the receiver tells outcomes apart only by
     * the PayStateCode in obj.
     */
    public void paySucCallback(String sucMsg) {
        Message msg = new Message();
        msg.what = 111;
        msg.obj = PayStateCode.PAY_SUCCESS;
        handler.sendMessage(msg);
    }
}
