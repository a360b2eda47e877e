/*
 * Immutable pair of the raw order response text and the payment type it was made for; both fields
 * are set once in the constructor and have no setters.
 */
package com.xxx.sdk.plugin.data;

import com.xxx.sdk.constants.PayPlatformType;

/**
 * 下单请求（/order/create）的应答原文及其支付方式，由 PayManager 交给支付界面，
 * 界面再交回 PayManager.callPayPlugin 解析（code、reason、orderInfo）。
 */
public class PluginOrderResult {

    private String result;
    private PayPlatformType type;

    public PluginOrderResult(String result, PayPlatformType type) {
        this.result = result;
        this.type = type;
    }

    public String getResult() {
        return result;
    }

    public PayPlatformType getType() {
        return type;
    }
}
