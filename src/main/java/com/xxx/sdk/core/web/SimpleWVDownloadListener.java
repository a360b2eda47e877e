/*
 * Passes a web view's download URL to whatever app handles ACTION_VIEW for it; the user agent,
 * size, type and disposition are ignored.
 */
package com.xxx.sdk.core.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Gives a download started in a web view to the system (usually the browser) to fetch.
 */
public class SimpleWVDownloadListener implements DownloadListener {

    private final Activity activity;

    public SimpleWVDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            android.util.Log.e("XSDK", "no app to download " + url);
        }
    }
}
