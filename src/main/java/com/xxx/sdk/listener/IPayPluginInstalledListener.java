/*
 * No-argument callback that PayPlugin arms to resume a payment once the pay plugin is installed.
 */
package com.xxx.sdk.listener;

public interface IPayPluginInstalledListener {
	public void onInstalled();
}
