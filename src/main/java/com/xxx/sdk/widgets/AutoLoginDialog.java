/*
 * Shows a non-cancelable dialog that logs the saved user back in with their token and lets them
 * switch accounts while it waits. onCreateView fills in the username, wires the change-account
 * link and starts reqLogin. Both success and failure end through dismissDialog, which waits 2.5
 * seconds, shows a tip, closes and runs a follow-up. On success the follow-up opens LoginActivity
 * when the user type is 1 and otherwise reports success through SdkManager; on failure it notifies
 * the change-account listener or opens LoginActivity. Tapping change account dismisses at once,
 * saves any completed login as the current user and sets canceld so the pending dismissal does
 * nothing.
 */
package com.xxx.sdk.widgets;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.xxx.sdk.activities.LoginActivity;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.LoginManager;
import com.xxx.sdk.service.SdkManager;

public class AutoLoginDialog extends DialogFragment{
	private SimpleUser user;
	private ChangeAccountListener changeAccountListener;
	private boolean canceld;
	/**
	 * Must be set before the view is created; with no user, reqLogin reports failure.
	 */
	public void setUser(SimpleUser user) {
		this.user = user;
	}
	
	/**
	 * Hands the event to the dialog's window and returns whether it was consumed.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return getDialog().dispatchTouchEvent(ev);
	}

    public void onBackPressed() {

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//禁止点击外部关闭登录框
		setCancelable(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In landscape the width is capped at 60% of the screen, for example 1152 px on a 1920 px
		// display. This runs after onCreateView, so it overrides the full width set there.
		if(SdkManager.getInstance().isLandscape()) {
			DisplayMetrics dm = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.6f), WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window setup comes before inflating, because requestWindowFeature must precede the
		// dialog's content being set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Top gravity with full width shows the dialog as a strip along the top of the screen.
		getDialog().getWindow().setGravity(Gravity.TOP);
		getDialog().getWindow().getDecorView().setPadding(20, 20, 20, 20);
		LayoutParams lp = getDialog().getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes(lp);
		
		// Layouts and views are looked up by resource name at runtime through ResourceUtils.
		View view = inflater.inflate(ResourceUtils.getResourceID(getActivity(), "R.layout.x_autologin_view"), container);
		TextView x_autologin_username = (TextView) view.findViewById(ResourceUtils.getResourceID(getActivity(), "R.id.x_autologin_username"));
		if(user != null) {
			x_autologin_username.setText(user.getUsername());
		}
		TextView x_autologin_changeuser = (TextView) view.findViewById(ResourceUtils.getResourceID(getActivity(), "R.id.x_autologin_changeuser"));
		x_autologin_changeuser.setEnabled(true);
		x_autologin_changeuser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stores the fields of the last successful token login as current, once
				// loginWithToken has succeeded (they stay null until then).
				AutoLoginDialog.this.dismiss();
				if(lastId != null) {
					DataManager.getInstance().setCurrLoginedUser(lastId, lastType, lastName, lastPass, lastToken, lastUserType);
					DataManager.getInstance().addLoginedUser(getActivity(), lastId, lastType, lastName, lastPass, lastToken, lastUserType, true);
				}
				// Makes the pending delayed dismissal skip its tip and callback.
				canceld = true;
				if(changeAccountListener != null) {
					changeAccountListener.onChangeAccount();
				}
			}
		});
		// Login starts as soon as the view is built, so each view creation sends a new token
		// login.
		reqLogin();
		getDialog().getWindow().setWindowAnimations(ResourceUtils.getResourceID(getActivity(), "R.style.x_autologin_dialog_anim"));
		return view;
	}
	
	public void setChangeAccountListener(ChangeAccountListener listener) {
		this.changeAccountListener = listener;
	}

	/**
	 * Filled by the token-login success callback so the change-account handler can save that
	 * login; lastId stays null until then.
	 */
	private String lastId;
	private String lastType;
	private String lastName;
	private String lastPass;
	private String lastToken;
	private int lastUserType;
	//自动登陆
	private void reqLogin() {
		if(user == null) {
			// With no saved user, the failure tip is shown after the delay and the dialog closes
			// with no follow-up.
			dismissDialog("R.string.x_auto_login_failed", null);
		} else {
			LoginManager.getInstance().loginWithToken(user.getId(), user.getToken(), new ISDKLoginListener() {
				
				@Override
				public void onSuccess(final String id, final String name, final String accessToken, final int userType, final String hid) {
					SdkManager.getInstance().setHid(hid);
					lastId = id;
					lastName = name;
					lastToken = accessToken;
					
					// The type name and password come from the saved user, not from the login
					// response.
					lastType = user.getTypeName();
                    lastPass = user.getPassword();
                    lastUserType = userType;
                    
					SdkManager.getInstance().setHid(hid);
					// dismissDialog creates its Handler on the thread that calls it, so the rest
					// of the work is passed to ResourceUtils.runOnUIThread.
					ResourceUtils.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							dismissDialog("R.string.x_login_suc", new DismissCallback() {
								@Override
								public void onDismiss() {
									// User type 1 is not finished here: LoginActivity receives
									// AutoToReal and the login details. Every other type completes
									// through SdkManager.loginSucCallBack.
									if(userType == 1) {
										Intent it = new Intent(getActivity(), LoginActivity.class);
										it.putExtra("AutoToReal", true);
										it.putExtra("autoName", name);
										it.putExtra("autoToken", accessToken);
										it.putExtra("autoId", id);
										it.putExtra("autoType", user.getTypeName());
										it.putExtra("autoPass", user.getPassword());
										it.putExtra("autoUserType", userType);
										getActivity().startActivity(it);
									} else {
										SdkManager.getInstance().loginSucCallBack(id, user.getTypeName(), name, user.getPassword(), accessToken, userType, hid);
									}
								}
							});
						}
					});
				}
				
				@Override
				public void onFailed(int code, final String msg) {
					ResourceUtils.runOnUIThread(new Runnable() {

						@Override
						public void run() {
							// The failure message is passed where the other calls pass a resource
							// name, and showTip receives it unchanged.
							dismissDialog(msg, new DismissCallback() {
								@Override
								public void onDismiss() {
									// Without a change-account listener, failure falls back to
									// opening the full login screen.
									if(changeAccountListener != null) {
										changeAccountListener.onChangeAccount();
									} else {
										getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
									}
								}
							});
						}
					});
				}
			});
		}
	}
	
	//延迟2.5秒后显示提示并关闭对话框
	private void dismissDialog(final String tipID, final DismissCallback callback) {
		// new Handler() binds to the calling thread's Looper, so the delayed Runnable runs on that
		// thread.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// After a change-account tap neither the tip nor the follow-up runs.
				// dismissAllowingStateLoss avoids an exception if the activity's state has already
				// been saved.
				if(!canceld) {
					ResourceUtils.showTip(getActivity(), tipID);
					AutoLoginDialog.this.dismissAllowingStateLoss();
					if(callback != null) {
						callback.onDismiss();
					}
				}
			}
		}, 2500);
	}
	
	public interface DismissCallback{
		void onDismiss();
	}
	
	public interface ChangeAccountListener {
		void onChangeAccount();
	}
}
