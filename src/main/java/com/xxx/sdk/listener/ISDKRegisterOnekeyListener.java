/*
 * One-key registration callback: success returns the new account's details, including login name
 * and password, and failure returns an int code.
 */
package com.xxx.sdk.listener;

/**
 * 一键注册
 *
 */
public interface ISDKRegisterOnekeyListener {

    public void onSuccess(String uid, String userName, String accessToken, String loginName, String password, int userType);

    public void onFailed(int errCode);
}
