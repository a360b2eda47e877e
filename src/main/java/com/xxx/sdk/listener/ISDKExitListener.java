/*
 * Callback pair reporting whether an SDK exit went ahead or was cancelled.
 */
package com.xxx.sdk.listener;

public interface ISDKExitListener {
	public void onExit();

	public void onCancel();
}
