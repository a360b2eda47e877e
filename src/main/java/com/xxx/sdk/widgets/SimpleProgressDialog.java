/*
 * Shows a loading dialog whose image plays a frame animation, with text that setMsg can change.
 * The layout is set in onCreate, not in the constructor, and the dialog runs onCreate when it is
 * first shown. Until then setMsg finds no text view and its null check skips the update.
 */
package com.xxx.sdk.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.sdk.core.utils.ResourceUtils;

public class SimpleProgressDialog extends Dialog{
	/**
	 * Kept so that onCreate and setMsg can resolve resource IDs by name.
	 */
	private Context context;

	public SimpleProgressDialog(Context context) {
		super(context,ResourceUtils.getResourceID(context, "R.style.X_AlertDialog_Exit"));
		this.context = context;
	}
	
	public SimpleProgressDialog(Context context,int theme) {
		super(context, theme);
		this.context = context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtils.getResourceID(context, "R.layout.x_progress_dialog"));
		int imageId=ResourceUtils.getResourceID(context, "R.id.x_loadingimage");
		ImageView imageView=(ImageView) findViewById(imageId);
		int id=ResourceUtils.getResourceID(context, "R.anim.x_progress_round");
		imageView.setImageResource(id);
		// The cast succeeds only if the named anim resource gives an AnimationDrawable. start runs
		// after setImageResource so the frames play while the dialog is visible.
		AnimationDrawable animationDrawable=(AnimationDrawable) imageView.getDrawable();
		animationDrawable.start();
	}
	
	public void setMsg(String msg){
		TextView txt=(TextView) this.findViewById(ResourceUtils.getResourceID(context, "R.id.x_loadingmsg"));
		if(txt!=null){
			txt.setText(msg);
		}
	}
}
