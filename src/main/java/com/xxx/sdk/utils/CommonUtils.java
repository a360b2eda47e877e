/*
 * Shows a confirmation prompt by building a ConfirmDialog, whose constructor already displays it,
 * then attaching the caller's listener.
 */
package com.xxx.sdk.utils;

import android.app.Activity;

import com.xxx.sdk.listener.IConfirmListener;
import com.xxx.sdk.widgets.ConfirmDialog;

public class CommonUtils {

    public static void confirm(Activity context, String tip, IConfirmListener listener) {
        ConfirmDialog cf = new ConfirmDialog(context, tip);
        cf.setListener(listener);
    }
}
