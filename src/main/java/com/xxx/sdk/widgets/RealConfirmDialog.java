/*
 * Shows a dialog with one text view and one button, using a style and layout looked up by name
 * through ResourceUtils. Back presses and outside touches do not close it. Callers chain
 * setContent and setButton, then call show, and a flag stops repeated show calls until dismiss
 * runs.
 */
package com.xxx.sdk.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xxx.sdk.core.utils.ResourceUtils;

public class RealConfirmDialog extends Dialog {
	private Button closeBtn;
	private TextView content;
	
	/**
	 * Set by show and cleared by dismiss, so a second show before dismiss does nothing.
	 */
	private boolean isshow;
	
	public RealConfirmDialog(Activity context) {
		super(context, ResourceUtils.getResourceID(context,"R.style.X_AlertDialog_Exit"));
		setContentView(ResourceUtils.getResourceID(context,"R.layout.x_real_confirm_view"));
		setCancelable(false);
		content=(TextView) this.findViewById(ResourceUtils.getResourceID(context, "R.id.x_real_confirm_content"));
		closeBtn=(Button) findViewById(ResourceUtils.getResourceID(context, "R.id.x_real_confirm_ok"));
	}
	public RealConfirmDialog setButton(View.OnClickListener listener){
		this.closeBtn.setOnClickListener(listener);
		return this;
	}
	
	public RealConfirmDialog setContent(String txt){
		this.content.setText(txt);
		return this;
	}
	
	@Override
	public void show() {
		if(!isshow){
			isshow=true;
			super.show();
		}
	}
	@Override
	public void dismiss() {
		isshow=false;
		super.dismiss();
	}
}
