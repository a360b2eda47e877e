/*
 * Groups the integer payment result codes that PayManager posts as the payload of its result
 * message.
 */
package com.xxx.sdk.plugin.constants;

public class PluginStateCode {
    public final class PayStateCode{
        public static final int PAY_SUCCESS= 0;//支付成功
        public static final int PAY_FAILED= 1;//支付失败
        public static final int PAY_CANCEL = 2;//支付取消
        public static final int PAY_UNKNOWN= 3; //未知的支付结果
    }
}
