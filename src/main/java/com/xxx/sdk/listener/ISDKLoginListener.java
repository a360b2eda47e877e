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
     * @param userName    用户名
     * @param accessToken 登陆token
     * @param userType    用户类型
     * @param hid         用户hid
     */
    public void onSuccess(String uid, String userName, String accessToken, int userType, String hid);

    /**
     * 登陆失败回调
     *
     * @param errCode 错误码
     * @param desc    错误描述
     */
    public void onFailed(int errCode, String desc);
}
