/*
 * Decides, for each navigation on the payment page, whether the WebView loads the URL itself,
 * reloads it with a Referer header, or hands it to another app. The Referer is the page currently
 * shown, read from view.getUrl() before the new load starts.
 */
package com.xxx.sdk.plugin.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xxx.sdk.core.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * H5 支付页的 WebViewClient：http(s) 页面留在 WebView 里打开，微信 H5 支付地址带上来源页的
 * Referer 打开（微信按 Referer 校验下单域名）；weixin://、alipays:// 等其它协议交给系统打开支付应用。
 */
public class XWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("XSDK", "pay web load url:" + url);
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// When the view has no current page yet, no Referer can be set, and the URL falls
			// through to the default load.
			if (PayWebviewActivity.isWXH5Pay(url) && view.getUrl() != null) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Referer", view.getUrl());
				view.loadUrl(url, headers);
				return true;
			}
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The view's context may not be an Activity, and starting an activity from a
			// non-Activity context without NEW_TASK throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
		} catch (Exception e) {
			Log.e("XSDK", "no app for url:" + url);
			ResourceUtils.showTipStr(view.getContext(), "未安装支付应用");
		}
		return true;
	}
}
