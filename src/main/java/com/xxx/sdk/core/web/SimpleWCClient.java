package com.xxx.sdk.core.web;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's alert() to the listener instead of the default dialog.
 */
public class SimpleWCClient extends WebChromeClient {

    private final IJsAlertListener listener;

    public SimpleWCClient(IJsAlertListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true suppresses the default dialog; the listener then owns result and must
        // confirm or cancel it.
        listener.onJsAlert(message, result);
        return true;
    }
}
