package com.xxx.sdk.listener;

/**
 * 登录回调接口
 *
 */
public interface ISDKLoginListener {

    /**
     * 登陆成功回调
     *
     * @param uid         用户id
     * @param accessToken 登陆token
     * @param userName    用户名
     * @param isBind      是否是已绑定用户
     * @param payType     支持的支付方式
     */
    public void onSuccess(String uid, String accessToken, String userName, int isBind, String payType);

    /**
     * 登陆失败回调
     *
     * @param errCode 错误码
     * @param desc    错误描述
     */
    public void onFailed(int errCode, String desc);
}
