/*
 * Receives the pay plugin's result broadcast, stores the remaining coin count on success, and
 * forwards the outcome to SdkManager's success or failure callback with the plugin's code and
 * message.
 */
package com.xxx.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;

/**
 * 支付结果通知
 *
 */
public class PayResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d("XSDK", "receive pay plugin result");
		if ("android.intent.action.PAY_RESULT_NOTIFY".equalsIgnoreCase(intent.getAction())) {
			// A broadcast without a code extra defaults to PAY_FAILED and so takes the failure
			// path; the 0 default for leftCoin is stored only on success.
			int code = intent.getIntExtra("code", PayStateCode.PAY_FAILED);
			int leftCoin = intent.getIntExtra("leftCoin", 0);
			String paymsg = intent.getStringExtra("paymsg");
			
			Log.d("XSDK", "receive pay plugin result code:" + code + ";coin:" + leftCoin);
			if(code == PayStateCode.PAY_SUCCESS) {
				DataManager.getInstance().setCoinNum(leftCoin);
				SdkManager.getInstance().paySucCallback("pay success");
			} else {
				SdkManager.getInstance().payFailCallback(code, paymsg);
			}
		}
	}

}
