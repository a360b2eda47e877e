package com.xxx.sdk.listener;

/**
 * SDK回调接口
 *
 */
public interface ISDKListener {

    /**
     * 操作成功回调
     *
     */
    public void onSuccess();

    /**
     * 操作失败回调
     *
     * @param errCode 错误代码
     */
    public void onFailed(int errCode);

}
