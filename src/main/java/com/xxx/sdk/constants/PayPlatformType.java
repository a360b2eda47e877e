/*
 * Lists the payment platform kinds the SDK tells apart.
 */
package com.xxx.sdk.constants;

/* 支付平台类型 */
public enum PayPlatformType {
    ALIPAY,
    WEIXIN,
    UNION,
    XCOIN,
    WEIXINH5
}
