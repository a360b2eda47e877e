package com.xxx.sdk.plugin.pay;

import android.app.Activity;

/**
 * 一个支付平台的接入：把服务器下单返回的 orderInfo 交给该平台的客户端，
 * 结果通过 PayManager.paySucCallback / payFailCallback 回报。
 */
public interface IPayPlugin {

    /**
     * orderInfo is passed raw; each plugin reads its own format from it.
     */
    void pay(Activity context, String orderInfo);
}
