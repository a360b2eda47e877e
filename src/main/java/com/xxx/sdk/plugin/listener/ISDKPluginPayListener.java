/*
 * Receives a payment outcome: a message on success, or a code with a message on failure.
 */
package com.xxx.sdk.plugin.listener;

public interface ISDKPluginPayListener {
    public void onSuccess(String msg);
    public void onFailed(int code,String msg);
}
