package com.xxx.sdk.core.web;

import android.webkit.JsResult;

/**
 * Shows a page's alert(message); must confirm or cancel the result.
 */
public interface IJsAlertListener {

    /**
     * The page's script waits until result.confirm() or result.cancel() is called.
     */
    void onJsAlert(String message, JsResult result);
}
