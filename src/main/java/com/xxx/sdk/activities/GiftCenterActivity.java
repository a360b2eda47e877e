/*
 * Shows a web page whose URL and title come from the launching Intent's "url" and "title" extras,
 * in a WebView under a title bar. onCreate reads those extras before initWebView loads the URL and
 * initTile shows the title. Each page load start and finish shows or hides the shared SdkManager
 * progress indicator. JavaScript alerts become SDK tips, and the page can call copyToClipboard
 * through the object registered as "platform". The back button steps back through WebView history
 * before closing the activity, while the second button closes it at once.
 */
package com.xxx.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.core.web.IJsAlertListener;
import com.xxx.sdk.core.web.IWebPageListener;
import com.xxx.sdk.core.web.SimpleWCClient;
import com.xxx.sdk.core.web.SimpleWVClient;
import com.xxx.sdk.core.web.SimpleWVDownloadListener;
import com.xxx.sdk.service.SdkManager;

public class GiftCenterActivity extends Activity {
	private String title;
	private String url;

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is looked up from its resource name through ResourceUtils; UserCenterActivity
		// uses the same layout and view ids.
		setContentView(ResourceUtils.getResourceID(this, "R.layout.x_usercenter_webview"));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		Intent intent = this.getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		Log.d("XSDK", "user center title:" + title + ";url:" + url);
		// Both init methods read the fields set just above, so these reads must come first; a
		// missing extra leaves url or title null.
		initWebView();
		initTile();
	}

	private void initWebView() {
		webview = (WebView) ResourceUtils.getView(this, "R.id.x_u_webaccount");
		final WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		// 不使用缓存：
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(false);
		// Page scripts reach JsCallInterface as the global "platform", and only its
		// @JavascriptInterface methods are callable from them.
		webview.addJavascriptInterface(new JsCallInterface(), "platform");

		webview.setWebViewClient(new SimpleWVClient(new IWebPageListener() {
			@Override
			public void onPageStarted() {
				// Progress is shown on each page start and hidden on finish; onDestroy hides it
				// too, in case the activity closes while a page is still loading.
				SdkManager.getInstance().showProgress(GiftCenterActivity.this, false);
			}

			@Override
			public void onPageFinished() {
				SdkManager.getInstance().hideProgress();
			}
		}));
		webview.setWebChromeClient(new SimpleWCClient(new IJsAlertListener() {
			@Override
			public void onJsAlert(String msg, JsResult result) {
				ResourceUtils.showTipStr(GiftCenterActivity.this, msg);
				// Confirming the JsResult lets the page's alert() call return; without it the
				// script would stay waiting.
				result.confirm();
			}
		}));

		webview.setDownloadListener(new SimpleWVDownloadListener(this));

		webview.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SdkManager.getInstance().hideProgress();
	}

	private void initTile() {
		RelativeLayout titleBar = (RelativeLayout) ResourceUtils.getView(this, "R.id.x_u_titlebar");
		titleBar.setVisibility(View.VISIBLE);

		TextView title_tv = (TextView) ResourceUtils.getView(this, "R.id.x_u_title");
		title_tv.setText(title);
		LinearLayout back = (LinearLayout) ResourceUtils.getView(this, "R.id.x_u_back");
		LinearLayout backGame = (LinearLayout) ResourceUtils.getView(this, "R.id.x_u_backgame");
		// bind listeners
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back first unwinds pages opened inside the WebView, and closes the activity only
				// once there is no history left.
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

	private void finishPage() {
		this.finish();
	}

	/**
	 * 网页js与SDK通信接口.
	 */
	public class JsCallInterface {

		/**
		 * Copies the given text and then confirms with a short toast.
		 */
		@JavascriptInterface
		public void copyToClipboard(String content) {
			Log.d("XSDK", "copyToClipboard:" + content);
			GUtils.copyToClipboard(GiftCenterActivity.this, content);
			Toast.makeText(GiftCenterActivity.this, ResourceUtils.getString(GiftCenterActivity.this, "R.string.x_copy_success"),
					Toast.LENGTH_SHORT).show();
		}
	}
}
