package com.xxx.sdk.core.web;

/**
 * Told when a web page starts and finishes loading.
 */
public interface IWebPageListener {

    /**
     * Both are relayed by SimpleWVClient after the WebViewClient defaults run.
     */
    void onPageStarted();

    void onPageFinished();
}
