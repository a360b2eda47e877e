package com.xxx.sdk.listener;

/**
 * 一键注册
 *
 */
public interface ISDKRegisterOnekeyListener {

    public void onSuccess(String uid, String accessToken, String userName, String password, String avatar, int isBind);

    public void onFailed(int errCode);
}
