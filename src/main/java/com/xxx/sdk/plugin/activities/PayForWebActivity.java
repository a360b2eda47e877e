/*
 * Runs a payment with no selection screen: the channel comes from the parsed order, the matching
 * PayManager call starts straight from onCreate, and the outcome is broadcast to the host app
 * before the activity closes. mHandler takes two messages: 110 records the reason text and
 * forwards the order result to PayManager, and 111 turns an Integer state code into the result
 * broadcast.
 */
package com.xxx.sdk.plugin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.data.PluginOrderResult;
import com.xxx.sdk.plugin.data.PluginPayOrder;
import com.xxx.sdk.plugin.pay.upmp.UnionPayPlugin;
import com.xxx.sdk.plugin.service.PayManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页支付界面
 * 
 */

public class PayForWebActivity extends Activity {

	private PluginPayOrder order;
	/**
	 * Null until message 110 parses a reason; a fixed label is used when the JSON has no reason
	 * field.
	 */
	private String payMsg;

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 110:
				PluginOrderResult result = (PluginOrderResult) msg.obj;
				try {
					JSONObject jobi = new JSONObject(result.getResult());

					payMsg = jobi.optString("reason", "支付结果");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				PayManager.getInstance().callPayPlugin(PayForWebActivity.this,
						result);
				break;
			case 111:
				int code = (Integer) msg.obj;
				// Same broadcast as the main pay screen: code, leftCoin (0 without an order) and
				// paymsg, limited to this package; the activity finishes right after.
				Intent intent = new Intent();
				intent.putExtra("code", code);
				intent.putExtra("leftCoin", order == null ? 0 : order.getLeftCoin());

				intent.putExtra("paymsg",payMsg);
				intent.setAction("android.intent.action.PAY_RESULT_NOTIFY");
				intent.setPackage(getPackageName());
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				sendBroadcast(intent);
				finish();
				break;
			}
		}

	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.init(this);
			HttpClient.getInstance().init();
			order = PayManager.getInstance().parseExtraData(this);
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}

	};

	private void initUI() {
		// Portrait only, turning between normal and reverse portrait with the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // 竖屏（随传感器）
		int layoutId = ResourceUtils.getResourceID(this, "R.layout.x_pay_web");
		setContentView(layoutId);

		doPay();
	}

	private void doPay() {
		PluginPayOrder data = order;
		if (data == null) {
			// 支付订单数据为空
			Log.e("XSDK","pay data is null");
			Message msg = new Message();
			msg.what = 111;
			msg.obj = PayStateCode.PAY_FAILED;
			mHandler.sendMessage(msg);
		} else {
			// getPayType() is used as an index into PayPlatformType.values(), so its numbering
			// must match the enum's declaration order. Only Alipay, Weixin and UnionPay start a
			// payment; any other type fails at once with PAY_FAILED.
			PayPlatformType type = PayPlatformType.values()[data.getPayType()];
			switch (type) {
			case ALIPAY:
				PayManager.getInstance().payWithAlipay(this, data, 2, mHandler);
				break;
			case WEIXIN:
				PayManager.getInstance().payWithWeixin(this, data, 2, mHandler);
				break;
			case UNION:
				PayManager.getInstance().payWithUpmp(this, data, 2, mHandler);
				break;
			default:
				Message msg = new Message();
				msg.what = 111;
				msg.obj = PayStateCode.PAY_FAILED;
				mHandler.sendMessage(msg);
				break;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("XSDK","onActivityResult:................");
		UnionPayPlugin unionPay = (UnionPayPlugin) PayManager.getInstance()
				.getPayPlugin(PayPlatformType.UNION);
		unionPay.handlePayResult(data);
	}

	@Override
	public void onBackPressed() {
		// Back reports PAY_FAILED, not a cancel code, and closes through the 111 broadcast.
		Message msg = new Message();
		msg.what = 111;
		msg.obj = PayStateCode.PAY_FAILED;
		mHandler.sendMessage(msg);

	}

}
