/*
 * Shows a payment page in a WebView under a native title bar, taking the page title, address and
 * order id from the launching intent. onCreate reads the extras, initWebView configures the page
 * and loads the address, and initTile wires the title bar. Leaving through either title-bar
 * control runs finishPage. finishPage closes the screen at once and, 20 seconds later, sends a
 * signed order-status query whose answer is passed to SdkManager as a pay success or failure.
 * isWXH5Pay is a static check on an address.
 */
package com.xxx.sdk.plugin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.constants.StateCode.PayStateCode;
import com.xxx.sdk.constants.ServerStateCode;
import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.core.web.IJsAlertListener;
import com.xxx.sdk.core.web.SimpleWCClient;
import com.xxx.sdk.core.web.SimpleWVDownloadListener;
import com.xxx.sdk.service.SdkManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayWebviewActivity extends Activity {

	private WebView webview;

	private String url;
	
	private String title;
	
	/**
	 * Order id read from the intent and sent in the status query that finishPage builds.
	 */
	private String currentOrderId;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(ResourceUtils
				.getResourceID(this, "R.layout.x_payh5_webview"));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		Intent intent = this.getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		currentOrderId = intent.getStringExtra("orderId");
		
		Log.d("XSDK", "pay web title:" + title + ";url:" + url);
		// initWebView loads the address, so it runs only after url and the other fields have been
		// read from the intent.
		initWebView();
		initTile();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webview = (WebView) ResourceUtils.getView(this, "R.id.x_h5_webaccount");
		WebSettings webSettings = webview.getSettings();
		// important
		webSettings.setJavaScriptEnabled(true);
		// important
		webSettings.setDefaultTextEncodingName("utf-8");
		// With no cache, every load of the page is fetched again from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Pages that rely on local or session storage get none here.
		webSettings.setDomStorageEnabled(false);
		// Page script reaches the bridge as window.platform, and only the method marked with
		// JavascriptInterface can be called from it.
		webview.addJavascriptInterface(new JsCallInterface(), "platform");

		webview.setWebViewClient(new XWebViewClient());
		// Confirming the result right after showing the tip lets the page's alert call return, so
		// its script goes on.
		webview.setWebChromeClient(new SimpleWCClient(new IJsAlertListener() {

			@Override
			public void onJsAlert(String message, JsResult result) {
				ResourceUtils.showTipStr(PayWebviewActivity.this, message);
				result.confirm();
			}
		}));

		webview.setDownloadListener(new SimpleWVDownloadListener(this));

		webview.loadUrl(url);
	}

	public class JsCallInterface {

		/**
		 * Called from page script. It copies the given text and shows a short localized
		 * confirmation.
		 */
		@JavascriptInterface
		public void copyToClipboard(String content) {
			Log.d("XSDK", "copyToClipboard:" + content);
			GUtils.copyToClipboard(PayWebviewActivity.this, content);
			Toast.makeText(PayWebviewActivity.this,
					ResourceUtils.getString(PayWebviewActivity.this,
							"R.string.x_copy_success"), Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any progress indicator the SDK is showing, so it does not outlast this screen.
		SdkManager.getInstance().hideProgress();
	}

	private void initTile() {
		RelativeLayout titleLayout = (RelativeLayout) ResourceUtils.getView(
				this, "R.id.x_h5_titlebar");
		titleLayout.setVisibility(View.VISIBLE);

		TextView title_tv = (TextView) ResourceUtils.getView(this,
				"R.id.x_h5_title");
		title_tv.setText(title);

		LinearLayout back = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_h5_back");
		LinearLayout backGame = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_h5_backgame");

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back first steps through the page history. Only when no history is left does it
				// close the screen and start the status check.
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					finishPage();
				}

			}
		});

		backGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishPage();
			}

		});
	}

	/**
	 * Builds a signed status query and schedules it on a Handler of the calling thread's looper,
	 * then finishes the activity right away. The result therefore reaches SdkManager after the
	 * screen is gone. The time value is taken now, not when the query is sent.
	 */
	private void finishPage() {
		final String appID = SdkManager.getInstance().getSdkConfig()
				.getGameCfg().getAppId();
		final String appKey = SdkManager.getInstance().getSdkConfig()
				.getGameCfg().getAppKey();
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("gameAppId", appID);
		params.put("orderId", currentOrderId);
		params.put("time", String.valueOf(System.currentTimeMillis()));

		// The signature covers gameAppId, orderId and time with the app key. sign is added
		// afterwards, so it is not part of its own input.
		String sign = GUtils.md5Sign(params, appKey);
		params.put("sign", sign);

		final String url = Constants.getURL(Constants.PAY_STATUS);
		Handler h = new Handler(); 
		// 20000 ms, so the query goes out 20 s after the screen closes.
		h.postDelayed(new Runnable(){
		    public void run() { 
				HttpClient.getInstance().get(url, params, new IHttpClientListener() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jobi = new JSONObject(content);
							// getInt throws when code is missing or not a number, which lands in
							// the catch below.
							int code = jobi.getInt("code");
							// A nonzero code, any status other than 3, a body that fails to parse
							// and a failed request all report failure with code 1.
							if(code == ServerStateCode.SUCCESS) {
								// A missing status reads as 0 and so counts as failure.
								int status = jobi.optInt("status", 0);
								if (status == 3) {// 3成功
									// 处理成功
									SdkManager.getInstance().paySucCallback("支付成功");
								} else {
									// 处理失败
									SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "支付失败 status="+status);
								}
							} else {
								SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "支付失败 code ="+code);
							}
						} catch (Exception e) {
							e.printStackTrace();
							SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "支付失败 order status err");
						}
					}

					@Override
					public void onFail() {
						SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "支付失败 order status failed");
					}
				});
		    }
		}, 20000);
		this.finish();
	}

	/**
	 * True only for a non-empty address whose lowercased form starts with one fixed https host
	 * prefix, so letter case is ignored. Null or empty gives false.
	 */
	public static boolean isWXH5Pay(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		String lowerUrl = url.toLowerCase();
		if (lowerUrl.startsWith("https://wx.tenpay.com")) {
			return true;
		}

		return false;
	}
}
