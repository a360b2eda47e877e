/*
 * Shows a non-cancelable confirmation with the given text and two buttons, and reports the choice
 * to an IConfirmListener. The class extends Dialog, but the constructor builds and shows an inner
 * AlertDialog and fills its window with a named layout; this Dialog itself is never shown. Either
 * button dismisses the inner dialog before calling the listener. Because the prompt is already
 * visible after construction, the listener should be set right away, before a tap can happen.
 */
package com.xxx.sdk.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xxx.sdk.core.utils.AsyncImageLoader;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.listener.IConfirmListener;

public class ConfirmDialog extends Dialog {
	private AlertDialog alertDialog;
	private IConfirmListener listener;
	private AsyncImageLoader imageLoader;
	private String content;
	private TextView confirmText;

	public ConfirmDialog(Activity context, String content) {
		super(context, ResourceUtils.getResourceID(context, "R.style.X_AlertDialog_Exit"));
		this.content = content;
		setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		// The inner dialog is shown before setContentView, since an AlertDialog installs its own
		// layout when first shown and would otherwise replace this content.
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);

		final Window window = alertDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(ResourceUtils.getResourceID(context, "R.layout.x_confirm_dialog"));

		// Views are found by resource name in the inner dialog's window, not in this Dialog.
		confirmText = (TextView) ResourceUtils.getViewByWindow(window, "R.id.x_confirm_content");
		confirmText.setText(this.content);

		Button btnCancel = (Button) ResourceUtils.getViewByWindow(window, "R.id.x_confirm_cancel");
		Button btnOk = (Button) ResourceUtils.getViewByWindow(window, "R.id.x_confirm_ok");

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
	}

	public void setListener(IConfirmListener listener) {
        this.listener = listener;
    }

	@Override
	public void dismiss() {
		if (imageLoader != null) {
			imageLoader.releaseBitmapCache();
			imageLoader = null;
		}
		alertDialog.dismiss();
	}
}
