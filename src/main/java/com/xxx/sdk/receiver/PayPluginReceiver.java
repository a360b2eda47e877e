/*
 * Watches package-install broadcasts and, when the added package's data string contains the pay
 * plugin package name, tells the PayPlugin singleton that the plugin is now installed.
 */
package com.xxx.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.pay.PayPlugin;

/**
 * 支付插件安装完成监听器
 *
 */
public class PayPluginReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if ("android.intent.action.PACKAGE_ADDED".equalsIgnoreCase(intent.getAction())) {
			String packages = intent.getDataString();
			if(packages.contains(Constants.PAY_PLUGIN_PNAME)) {
				PayPlugin.getInstance().payPluginInstalledCallback();
			}
		}
	}

}
