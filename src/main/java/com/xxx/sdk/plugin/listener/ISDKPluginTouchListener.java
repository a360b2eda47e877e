/*
 * Implemented by code that must turn touch handling on or off, as XAnimationListener does.
 */
package com.xxx.sdk.plugin.listener;

public interface ISDKPluginTouchListener {
    /**
     * 通知当前是否可点击
     */
    void onTouchable(boolean touchable);
}
