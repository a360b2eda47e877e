package com.xxx.sdk.listener;

/**
 * 支付回调接口
 *
 */
public interface ISDKPayListener {

    /**
     * 支付成功回调
     *
     * @param sdkOrderID SDK订单号
     */
    public void onSuccess(String sdkOrderID);

    /**
     * 支付失败回调
     *
     * @param errCode 错误码
     * @param desc    错误信息
     */
    public void onFailed(int errCode, String desc);

}
