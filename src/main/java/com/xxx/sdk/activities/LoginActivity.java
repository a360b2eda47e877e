/*
 * Drives an SDK sign-in screen whose panels (login, account and phone registration, password
 * recovery, phone binding, real-name check) are sibling layouts in one content view, and only one
 * is shown at a time. Button clicks and network callbacks post numbered messages to a Handler,
 * which calls viewSet or viewBack to slide between panels and record the visible one in
 * view_resource. Each successful login or registration stores the account in the login* fields
 * through saveLoginInfo. closeLoginActivity later reads those fields to either continue to the
 * real-name panel or report success to SdkManager and finish. SMS-code buttons run 60-second
 * countdowns on GlobalTimer under per-flow keys, which onDestroy removes.
 */
package com.xxx.sdk.activities;

import static com.xxx.sdk.core.utils.ResourceUtils.getView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.permission.PermissionFail;
import com.xxx.sdk.core.permission.PermissionGen;
import com.xxx.sdk.core.permission.PermissionSuccess;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.IRealAuthListener;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.listener.ISDKRegisterOnekeyListener;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.LoginManager;
import com.xxx.sdk.service.SdkManager;
import com.xxx.sdk.service.SdkManager.SmsListener;
import com.xxx.sdk.utils.GlobalTimer;
import com.xxx.sdk.utils.GlobalTimer.TDelayTask;
import com.xxx.sdk.utils.GlobalTimer.TTimerRunnable;
import com.xxx.sdk.utils.ToolsUtil;
import com.xxx.sdk.widgets.ExtendEditText;
import com.xxx.sdk.widgets.ExtendTextView;
import com.xxx.sdk.widgets.RealConfirmDialog;
import com.xxx.sdk.widgets.UserListDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * normal login/register activity
 */
public class LoginActivity extends Activity {
	/**
	 * Keys that name this screen's three SMS countdowns in GlobalTimer, one per flow, so each can
	 * be cancelled on its own by renew() or all together in onDestroy.
	 */
	private static final String TKEY_REG = "reg_phone", TKEY_BIND = "reg_bind", TKEY_FIND_PWD = "reg_find_pwd";
	/**
	 * Length of every SMS resend countdown, passed to GlobalTimer.delayRun; the button shows the
	 * seconds left and is enabled again once the count reaches 1.
	 */
	private static final int SMS_DELAY_SECS = 60;

	/* member of xml layout */
	private ExtendEditText x_login_userpwd, x_login_username, x_register_name, x_register_pwd, x_register_phone_number,
			x_register_phone_code, x_register_phone_pwd, x_findpwd_phone_num, x_findpwd_phone_code, x_findpwd_phone_pwd,
			x_bind_phone_code, x_bindphone_phonenum, x_realname_name, x_realname_identify;
	/**
	 * Eye icon for the login password; its background switches between the show and hide drawables
	 * on each toggle.
	 */
	private ImageView x_login_showpwdImg;
	/**
	 * Opens the saved-account chooser; hidden by updateCurrSelectedUser when there is no
	 * previously logged-in user.
	 */
	private LinearLayout x_login_accountlist_img;
	/**
	 * Layout key of the panel now visible; viewSet, viewBack, startLogin and startRealName update
	 * it, and onBackPressed and both transitions read it, so it must hold a key before any of them
	 * runs.
	 */
	private String view_resource;
	/**
	 * Slide animations loaded once in initAni: the left pair is used when moving forward to a
	 * panel, the right pair when going back.
	 */
	private Animation left_in, left_out, right_in, right_out;
	/**
	 * True when the launching intent asked to skip login and open the real-name panel straight
	 * away with the account passed in extras.
	 */
	private boolean autoLoginReal;
	/**
	 * Replaced again in onCreate after initView, so messages sent from then on go through that
	 * second instance.
	 */
	private MyHandler handler = new MyHandler(this);

	/**
	 * Visibility state of the four password fields; login starts hidden (false) while both
	 * registration fields and the recovery field start as true, and each toggle click flips its
	 * flag before applying the matching transformation.
	 */
	private boolean showLoginPwd, showRegUserPwd = true, showRegPhonePwd = true, showFindPwd = true;
	private ContentObserver contentObserver;

	/**
	 * Account from the latest successful login, registration or auto-login intent, written by
	 * saveLoginInfo or onCreate and read by closeLoginActivity, doBindPhone and doRealName.
	 */
	private String loginId, loginTypeName, loginName, loginPwd, loginToken;
	/**
	 * Account type returned by the server; closeLoginActivity branches on it, and doRealName
	 * overwrites it with the type returned by the auth call.
	 */
	private int loginUserType;

	/**
	 * Finishes the sign-in flow: type 1 is stored as the current user and sent to the real-name
	 * panel (message 10) instead of closing, while any other type is reported to the SDK as a
	 * successful login and the activity closes with a right-slide transition.
	 */
	public void closeLoginActivity() {
		if (loginUserType == 1) {
			DataManager.getInstance().setCurrLoginedUser(loginId, loginTypeName, loginName, loginPwd, loginToken,
					loginUserType);
			handler.sendEmptyMessage(10);
		} else {
			SdkManager.getInstance().loginSucCallBack(loginId, loginTypeName, loginName, loginPwd, loginToken,
					loginUserType, SdkManager.getInstance().getHid());
			finish();
			overridePendingTransition(ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_appear_to_right),
					ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_disappear_to_right));
		}
	}

	/**
	 * Hides the soft keyboard when a press lands outside the focused text field; only ACTION_DOWN
	 * is checked, and other events use the window's own dispatch with onTouchEvent as the
	 * fallback.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Overwritten by every branch below before it is returned.
		boolean dispatchTouchEvent = true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The clear icons of both login fields are hidden on every outside tap, whichever
				// field had focus.
				x_login_userpwd.setClearDrawableVisible(false);
				x_login_username.setClearDrawableVisible(false);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			// The down event is still passed on after the keyboard is closed, so the view that was
			// tapped still gets the click.
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		} else {
			dispatchTouchEvent = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
		return dispatchTouchEvent;
	}

	/**
	 * judge soft keyboard if hide
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when the focused view is an ExtendEditText and the touch lies outside
		// its rectangle; a null or non-text focus never hides the keyboard.
		if (v != null && (v instanceof ExtendEditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			// Bounds are exclusive: for a field at left 100 with width 200, right is 300, so a
			// touch at rawX 300 fails the < test and counts as outside.
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored on the real-name and login panels, closes the flow on the bind-phone
		// panel, and on any other panel returns to login via message 2.
		if (view_resource.equals(LAYOUT_KEY.x_realname_auth)) {

		} else if (view_resource.equals(LAYOUT_KEY.x_login_view)) {

		} else if (view_resource.equals(LAYOUT_KEY.x_bindphone_view)) {
			closeLoginActivity();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Shows the login panel without hiding any other; called from message 1 once the storage
	 * permission request has been answered either way.
	 */
	public void startLogin() {
		view_resource = LAYOUT_KEY.x_login_view;
		findViewById(ResourceUtils.getResourceID(this, view_resource)).setVisibility(View.VISIBLE);
		overridePendingTransition(ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_appear_to_left),
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_disappear_to_left));
	}

	/**
	 * Shows the real-name panel directly; used by auto-login in onCreate and by message 13, where
	 * no other panel is visible yet.
	 */
	public void startRealName() {
		view_resource = LAYOUT_KEY.x_realname_auth;
		findViewById(ResourceUtils.getResourceID(this, view_resource)).setVisibility(View.VISIBLE);
		overridePendingTransition(ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_appear_to_left),
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_disappear_to_left));
	}

	/**
	 * Binds the phone number and SMS code from the bind panel to the account held in loginTypeName
	 * and loginName; the listener may run off the UI thread, so view work is posted with
	 * runOnUiThread.
	 */
	private void doBindPhone() {
		SdkManager.getInstance().showProgress(this, true);
		LoginManager.getInstance().bindPhone(x_bindphone_phonenum.getText().toString(),
				x_bind_phone_code.getText().toString(), loginTypeName, loginName, new ISDKListener() {
					@Override
					public void onFailed(int code) {
						Log.d("XSDK", "phone bind fail:code=" + code);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.getInstance().hideProgress();
								ResourceUtils.showTip(LoginActivity.this, "R.string.x_bind_fail");
								// Only the phone number is cleared on failure; the typed code
								// stays in its field.
								x_bindphone_phonenum.setText("");
							}

						});
					}

					@Override
					public void onSuccess() {
						Log.d("XSDK", "phone bind success");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.getInstance().hideProgress();

								// Keeps the earlier id, name, password, token and type but records
								// the account with type name "2" once a phone is bound.
								saveLoginInfo(loginId, "2", loginName, loginPwd, loginToken, loginUserType);
								ResourceUtils.showTip(LoginActivity.this, "R.string.x_bind_suc");

								closeLoginActivity();
							}
						});
					}
				});
	}

	/**
	 * Lists stored accounts in a dialog; picking one fills the login fields, and a null choice
	 * falls back to the last logged-in user, which may itself be null and then hides the chooser
	 * button.
	 */
	private void doChoose() {
		List<SimpleUser> users = DataManager.getInstance().getAllLoginedUsersWithoutSdk(this);
		UserListDialog dialog = new UserListDialog(users, new UserListDialog.UserAccountChangedListener() {
			@Override
			public void onUserChanged(SimpleUser user) {
				if (user == null) {
					user = DataManager.getInstance().getLastLoginedUser(LoginActivity.this);
				}
				updateCurrSelectedUser(user);
			}
		});
		dialog.show(getFragmentManager(), "UserListDialog");
	}

	/**
	 * First step of phone password recovery: checks the number with registerVerify, then starts
	 * the countdown on the given button, asks for an SMS code of kind "changePassword" and moves
	 * to the second recovery panel.
	 */
	private void doFindPwdVerify(final Button btn) {
		SdkManager.getInstance().showProgress(this, true);
		LoginManager.getInstance().registerVerify(x_findpwd_phone_num.getText().toString(), new ISDKListener() {

			@Override
			public void onFailed(int code) {
				Log.d("XSDK", "phone verify fail:code=" + code);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SdkManager.getInstance().hideProgress();
						ResourceUtils.showTip(LoginActivity.this, "R.string.x_verify_fail");
						x_findpwd_phone_num.setText("");
						// Message 3 opens the phone-registration panel after the verify call
						// fails.
						handler.sendEmptyMessage(3);
					}

				});
			}

			@Override
			public void onSuccess() {
				Log.d("XSDK", "phone verify success");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SdkManager.getInstance().hideProgress();
						// The countdown is registered before the SMS request so renew() below has
						// a task under TKEY_FIND_PWD to remove.
						GlobalTimer.getInstance().delayRun(TKEY_FIND_PWD, SMS_DELAY_SECS, new TTimerRunnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										btn.setEnabled(true);

										btn.setText(ResourceUtils.getString(LoginActivity.this,
												"R.string.x_findpwd_phone_getcode_go"));
									}
								});
							}

							@Override
							public void onLeftTimeChanged(final TDelayTask task) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										btn.setText(String.format(
												ResourceUtils.getString(LoginActivity.this,
														"R.string.x_left_secs"),
												task.leftSecs));
										// Enables the button one second early, when leftSecs reads
										// 1, instead of waiting for run() at zero.
										if (task.leftSecs.get() == 1) {
											btn.setEnabled(true);
										}
									}
								});
							}
						});
						SdkManager.getInstance().reqSmsCode(x_findpwd_phone_num.getText().toString(), "changePassword",
								new SmsListener() {
									@Override
									public void renew() {
										// renew() cancels the countdown and restores the button
										// right away, so the user can ask for a new code without
										// waiting the full 60 seconds.
										GlobalTimer.getInstance().remove(TKEY_FIND_PWD);

										btn.setEnabled(true);
										btn.setText(ResourceUtils.getString(LoginActivity.this,
												"R.string.x_findpwd_phone_getcode_go"));
									}
								});
						// Message 8 slides to the second recovery panel, where the code and new
						// password are typed; the button is disabled after the panel change.
						handler.sendEmptyMessage(8);
						btn.setEnabled(false);
					}
				});
			}
		});
	}

	/**
	 * Resets the password for a phone number with its SMS code; tip keys for success and failure
	 * come from the caller, and success returns to the login panel (message 2) without logging in.
	 */
	private void doForgetPwd(final String phone_number, final String password, final String code,
			final String tipkeySuc, final String tipkeyFail) {
		SdkManager.getInstance().showProgress(this, true);
		LoginManager.getInstance().forgetPwd(phone_number, password, code, new ISDKLoginListener() {
			@Override
			public void onFailed(int code, String msg) {
				Log.d("XSDK", "phone register fail:code=" + code);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SdkManager.getInstance().hideProgress();
						ResourceUtils.showTip(LoginActivity.this, tipkeyFail);
						// Clears the code and new password after a failure but keeps the phone
						// number so the user can retry.
						x_findpwd_phone_code.setText("");
						x_findpwd_phone_pwd.setText("");
					}

				});
			}

			@Override
			public void onSuccess(final String id, final String name, final String token, final int userType,
					final String hid) {
				Log.d("XSDK", "phone find pwd success");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SdkManager.getInstance().hideProgress();
						ResourceUtils.showTip(LoginActivity.this, tipkeySuc);
						handler.sendEmptyMessage(2);
					}
				});
			}
		});
	}

	/**
	 * Signs in with the typed name and password; both must be non-empty, otherwise only the
	 * invalid-name tip is shown and no request is sent.
	 */
	private void doLogin() {
		final String username = x_login_username.getText().toString();
		final String password = x_login_userpwd.getText().toString();
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			SdkManager.getInstance().showProgress(this, true);
			LoginManager.getInstance().login(username, password, new ISDKLoginListener() {
				@Override
				public void onFailed(final int code, final String msg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("XSDK", "login failed");
							SdkManager.getInstance().hideProgress();

							// The server message is shown as a toast and also passed on through
							// loginFailCallBack.
							Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();

							SdkManager.getInstance().loginFailCallBack(code, msg);
						}
					});
				}

				@Override
				public void onSuccess(final String id, final String name, final String token, final int type,
						final String hid) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("XSDK", "login success");
							SdkManager.getInstance().hideProgress();
							// hid is stored before saveLoginInfo and closeLoginActivity, since the
							// success callback there reads it back with getHid.
							SdkManager.getInstance().setHid(hid);

							// Saves the typed password rather than a value from the server, and
							// uses type name "1" for name-and-password accounts.
							saveLoginInfo(id, "1", name, password, token, type);

							closeLoginActivity();
						}
					});
				}
			});
		} else {
			ResourceUtils.showTip(this, "R.string.x_register_invalid_name_tip");
		}
	}

	/**
	 * Submits the typed name and identity number for the account in loginTypeName and loginName;
	 * the outcome decides whether the flow closes at once or after a notice dialog.
	 */
	private void doRealName() {
		SdkManager.getInstance().showProgress(this, true);
		LoginManager.getInstance().auth(x_realname_name.getText().toString(),
				x_realname_identify.getText().toString(), loginTypeName, loginName, new IRealAuthListener() {
					@Override
					public void RealFail(int code) {
						Log.d("XSDK", "real name auth failed");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.getInstance().hideProgress();
								// A failure only shows a dialog; the real-name panel stays open so
								// the data can be edited and sent again.
								final RealConfirmDialog dialog = new RealConfirmDialog(LoginActivity.this);
								dialog.setContent(ResourceUtils.getString(LoginActivity.this, "R.string.x_real_auth_fail"));
								dialog.setButton(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						});
					}

					@Override
					public void RealSuccess(final int userType, String hid) {
						Log.d("XSDK", "real name auth suc");
						// Set before the UI post, so closeLoginActivity below branches on the type
						// returned by the auth call and not on the earlier one.
						loginUserType = userType;
						// hid is kept only when it is non-null, longer than one character and not
						// the text "null"; for example "0" or "NULL" leave the stored hid
						// unchanged.
						if (null != hid && hid.length() > 1 && !hid.equalsIgnoreCase("null")) {
							SdkManager.getInstance().setHid(hid);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Type 2 closes straight away; the progress dialog is then cleared
								// by hideProgress in onDestroy after finish.
								if (userType == 2) {
									closeLoginActivity();
								} else {
									// Any other type first shows the notice string in a dialog,
									// and closing that dialog runs closeLoginActivity.
									final String content = ResourceUtils.getString(LoginActivity.this,
											"R.string.x_real_eight_eighteen");
									SdkManager.getInstance().hideProgress();
									final RealConfirmDialog dialog = new RealConfirmDialog(LoginActivity.this);
									dialog.setContent(content);
									dialog.setButton(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											closeLoginActivity();
										}
									});
									dialog.show();
								}
							}
						});
					}
				});
	}

	/**
	 * Registers an account; with isfast the server creates the name and password (onekey) and the
	 * arguments are ignored, otherwise the given name and password must both be non-empty.
	 */
	private void doRegister(final String username, final String password, boolean isfast) {
		if (isfast) {
			SdkManager.getInstance().showProgress(this, true);
			LoginManager.getInstance().registerOnekey(this, "", new ISDKRegisterOnekeyListener() {

				@Override
				public void onFailed(int code) {
					Log.d("XSDK", "username register failed code=" + code);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							SdkManager.getInstance().hideProgress();
							ResourceUtils.showTip(LoginActivity.this, "R.string.x_fastlogin_accout_fail");
							x_register_name.setText("");
							x_register_pwd.setText("");

						}
					});
				}

				@Override
				public void onSuccess(final String id, final String name, final String token, String onekeyLoginName,
						final String onekeyPassword, final int userType) {
					Log.d("XSDK", "username register success");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SdkManager.getInstance().hideProgress();

							Log.d("XSDK", "onekey register:" + id);
							// The generated password is saved in loginPwd so the success callback
							// in closeLoginActivity passes it on.
							saveLoginInfo(id, "1", name, onekeyPassword, token, userType);

							StringBuffer sb = new StringBuffer();
							sb.append(ResourceUtils.getString(LoginActivity.this, "R.string.x_fastlogin_accout"))
									.append(name).append("\n")
									.append(ResourceUtils.getString(LoginActivity.this, "R.string.x_fastlogin_pwd"))
									.append(onekeyPassword);

							Toast.makeText(LoginActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();

							// Stores the generated name and password as two labelled lines through
							// GUtils, in addition to the toast above.
							ArrayList<String> data = new ArrayList<String>();
							data.add(ResourceUtils.getString(LoginActivity.this, "R.string.x_fastlogin_accout") + name);
							data.add(ResourceUtils.getString(LoginActivity.this, "R.string.x_fastlogin_pwd")
									+ onekeyPassword);
							GUtils.saveAllOnekeyRegisterInfo(LoginActivity.this, data);

							// A onekey account goes straight to closeLoginActivity, unlike the
							// name-and-password path, which first moves to the bind-phone panel.
							closeLoginActivity();
						}
					});
				}
			});
		} else {
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				Toast.makeText(this,
						ResourceUtils.getString(LoginActivity.this, "R.string.x_register_invalid_name_tip"),
						Toast.LENGTH_SHORT).show();
			} else {
				SdkManager.getInstance().showProgress(this, true);
				LoginManager.getInstance().register(this, "1", username, password,
						"", new ISDKLoginListener() {
							@Override
							public void onFailed(int code, final String msg) {
								Log.d("XSDK", "username register failed code=" + code);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										SdkManager.getInstance().hideProgress();
										ResourceUtils.showTip(LoginActivity.this, msg);
										x_register_name.setText("");
										x_register_pwd.setText("");

									}
								});
							}

							@Override
							public void onSuccess(final String id, final String name, final String token,
									final int userType, final String hid) {
								Log.d("XSDK", "username register success");

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SdkManager.getInstance().hideProgress();
										SdkManager.getInstance().setHid(hid);

										// Sets the current user now, since this path ends on the
										// bind-phone panel (message 9) rather than in
										// closeLoginActivity.
										DataManager.getInstance().setCurrLoginedUser(id, "1", name, password,
												token, userType);

										saveLoginInfo(id, "1", name, password, token, userType);

										ResourceUtils.showTip(LoginActivity.this, "R.string.x_register_suc");
										handler.sendEmptyMessage(9);
									}
								});
							}
						});

			}
		}
	}

	/**
	 * Registers an account by phone number, password and SMS code with type "2"; success saves the
	 * account without a password and finishes the flow through closeLoginActivity.
	 */
	private void doRegisterPhone(final String phone_number, final String password, final String code,
			final String tipkeySuc, final String tipkeyFail) {
		SdkManager.getInstance().showProgress(this, true);
		LoginManager.getInstance().register(LoginActivity.this, "2", phone_number, password,
				code, new ISDKLoginListener() {
					@Override
					public void onFailed(int code, final String msg) {
						Log.d("XSDK", "phone register fail:code=" + code);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.getInstance().hideProgress();
								ResourceUtils.showTip(LoginActivity.this, msg);
								x_register_phone_code.setText("");
								x_register_phone_pwd.setText("");
							}

						});
					}

					@Override
					public void onSuccess(final String id, final String name, final String token, final int type,
							final String hid) {
						Log.d("XSDK", "phone register success");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.getInstance().hideProgress();
								SdkManager.getInstance().setHid(hid);

								// loginPwd is set to null for phone accounts, so
								// closeLoginActivity passes null as the password.
								saveLoginInfo(id, "2", name, null, token, type);

								ResourceUtils.showTip(LoginActivity.this, tipkeySuc);

								closeLoginActivity();
							}
						});
					}
				});

	}

	/**
	 * Loads the four slide animations and gives each the shared listener that blocks touches while
	 * a transition plays.
	 */
	private void initAni() {
		left_in = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_appear_to_left));
		left_out = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_disappear_to_left));
		right_in = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_appear_to_right));
		right_out = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, LAYOUT_KEY.anim_disappear_to_right));
		left_in.setAnimationListener(animationListener);
		left_out.setAnimationListener(animationListener);
		right_in.setAnimationListener(animationListener);
		right_out.setAnimationListener(animationListener);
	}

	/**
	 * Wires the bind-phone panel: send-code button with a TKEY_BIND countdown, close button that
	 * finishes the flow, and a confirm button that calls doBindPhone.
	 */
	private void initBindPhone() {
		x_bind_phone_code = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this, "R.id.x_bind_phone_code"));
		final TextView x_bind_phone_send = (TextView) ResourceUtils.getView(this, "R.id.x_bind_phone_send");
		x_bind_phone_send.setEnabled(true);
		x_bind_phone_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ToolsUtil.checkPhone(x_bindphone_phonenum.getText().toString())) {
					ResourceUtils.showTipStr(LoginActivity.this, "手机号码格式错误");
				} else {
					x_bind_phone_send.setEnabled(false);
					// The SMS request below uses kind "bind"; renew() cancels this countdown and
					// enables the button again.
					GlobalTimer.getInstance().delayRun(TKEY_BIND, SMS_DELAY_SECS, new TTimerRunnable() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									x_bind_phone_send.setText(
											ResourceUtils.getString(LoginActivity.this, "R.string.x_register_phone_send"));
								}
							});
						}

						@Override
						public void onLeftTimeChanged(final TDelayTask task) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									x_bind_phone_send.setText(String
											.format(ResourceUtils.getString(LoginActivity.this, "R.string.x_left_secs"),
													task.leftSecs));
									// Enabled at one second left; run() at zero only resets the
									// text.
									if (task.leftSecs.get() == 1) {
										x_bind_phone_send.setEnabled(true);
									}
								}
							});
						}
					});
					SdkManager.getInstance().reqSmsCode(x_bindphone_phonenum.getText().toString(), "bind",
							new SmsListener() {
								@Override
								public void renew() {
									GlobalTimer.getInstance().remove(TKEY_BIND);

									x_bind_phone_send.setEnabled(true);
									x_bind_phone_send.setText(
											ResourceUtils.getString(LoginActivity.this, "R.string.x_register_phone_send"));
								}
							});
				}
			}
		});

		LinearLayout x_bindphone_close = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, "R.id.x_bindphone_close"));
		x_bindphone_close.setEnabled(true);
		x_bindphone_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing this panel still finishes the login through closeLoginActivity, the same
				// as pressing back here.
				closeLoginActivity();
			}
		});

		Button x_bindphone_go = (Button) findViewById(ResourceUtils.getResourceID(this, "R.id.x_bindphone_go"));
		x_bindphone_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBindPhone();
			}
		});

		// The phone field is looked up last, but clicks only read it later, so the order does not
		// matter for the listeners above.
		x_bindphone_phonenum = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this, "R.id.x_bindphone_phonenum"));
	}

	/**
	 * Sets up the find password views.
	 */
	private void initFindPwd() {

		// Closing the recovery chooser goes back to login (message 2); 7 opens phone recovery, 6
		// the help panel, and each sub-panel's close returns here with message 11.
		LinearLayout x_findpwd_close = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, "R.id.x_findpwd_close"));
		x_findpwd_close.setEnabled(true);
		x_findpwd_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(2);
			}
		});
		LinearLayout x_findpwd_phonefind = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phonefind"));
		x_findpwd_phonefind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(7);
			}
		});
		LinearLayout x_findpwd_helpfind = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_helpfind"));
		x_findpwd_helpfind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(6);
			}
		});
		LinearLayout findpwd_help_back = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.findpwd_help_back"));
		findpwd_help_back.setEnabled(true);
		findpwd_help_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(11);
			}
		});

		TextView x_findpwd_help_website = (TextView) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_help_website"));
		TextView x_findpwd_help_phone = (TextView) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_help_phone"));
		TextView x_findpwd_help_qq = (TextView) findViewById(ResourceUtils.getResourceID(this, "R.id.x_findpwd_help_qq"));
		try {
			// The help config is expected as three ';'-separated parts: website, phone, QQ.
			String cfg_string = SdkManager.getInstance().getSdkConfig().getFindpwdCfg();
			String[] cfgs = cfg_string.split(";");
			x_findpwd_help_website.setText(cfgs[0]);
			x_findpwd_help_phone.setText(cfgs[1]);
			x_findpwd_help_qq.setText(cfgs[2]);
		} catch (Exception e) {
			x_findpwd_help_website.setText("");
			x_findpwd_help_phone.setText("");
			x_findpwd_help_qq.setText("");
			Log.e(e);
		}

		LinearLayout x_findpwd_phoneone_close = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phoneone_close"));
		x_findpwd_phoneone_close.setEnabled(true);
		x_findpwd_phoneone_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(11);
			}
		});

		x_findpwd_phone_num = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phone_num"));

		final Button x_findpwd_phoneone_go = (Button) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phoneone_go"));
		x_findpwd_phoneone_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFindPwdVerify(x_findpwd_phoneone_go);
			}
		});

		x_findpwd_phone_pwd = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this, "R.id.x_findpwd_phone_pwd"));
		x_findpwd_phone_code = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phone_code"));
		// setnextedit links code to password, as login does for name and password.
		x_findpwd_phone_code.setnextedit(x_findpwd_phone_pwd);

		LinearLayout x_findpwd_phonetwo_close = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phonetwo_close"));
		x_findpwd_phonetwo_close.setEnabled(true);
		x_findpwd_phonetwo_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(11);
			}
		});

		final Button x_findpwd_phonetwo_go = (Button) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_findpwd_phonetwo_go"));
		// Step two sends the number from step one together with the code and new password typed
		// here.
		x_findpwd_phonetwo_go.setEnabled(true);
		x_findpwd_phonetwo_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doForgetPwd(x_findpwd_phone_num.getText().toString(), x_findpwd_phone_pwd.getText().toString(),
						x_findpwd_phone_code.getText().toString(), "R.string.x_resetpwd_suc", "R.string.x_resetpwd_fail");
			}
		});
		final ImageView x_findpwd_showpwdImg = (ImageView) getView(this, "R.id.x_findpwd_showpwdImg");
		LinearLayout x_findpwd_showpwd = (LinearLayout) getView(this, "R.id.x_findpwd_showpwd");
		x_findpwd_showpwd.setEnabled(true);
		x_findpwd_showpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showFindPwd starts true but no transformation is set here, so the first click
				// applies the hidden (password) form.
				showFindPwd = !showFindPwd;
				if (showFindPwd) {
					x_findpwd_phone_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					x_findpwd_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_hidepwd"));
				} else {
					x_findpwd_phone_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					x_findpwd_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_showpwd"));
				}
			}
		});
	}

	/**
	 * Wires the login panel: submit, show-password toggle, optional account chooser, one-tap
	 * registration, and links to phone registration (3) and password recovery (5).
	 */
	private void initLogin() {
		x_login_username = (ExtendEditText) getView(this, "R.id.x_login_username");
		x_login_userpwd = (ExtendEditText) getView(this, "R.id.x_login_userpwd");
		// setnextedit chains the fields so input moves from username to password.
		x_login_username.setnextedit(x_login_userpwd);

		Button x_login_go = (Button) getView(this, "R.id.x_login_go");
		x_login_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		x_login_showpwdImg = (ImageView) getView(this, "R.id.x_login_showpwdImg");
		LinearLayout x_login_showpwd = (LinearLayout) getView(this, "R.id.x_login_showpwd");
		x_login_showpwd.setEnabled(true);
		x_login_showpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showLoginPwd starts false, so the first click reveals the password and shows the
				// hide icon.
				showLoginPwd = !showLoginPwd;
				if (showLoginPwd) {
					x_login_userpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					x_login_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_hidepwd"));
				} else {
					x_login_userpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					x_login_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_showpwd"));
				}
			}
		});

		x_login_accountlist_img = (LinearLayout) getView(this, "R.id.x_login_accountlist_img");
		// The chooser and register link are null-checked, so layouts without them still load; the
		// other views here are used without a check.
		if (x_login_accountlist_img != null) {
			x_login_accountlist_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doChoose();
				}
			});
		}

		final TextView x_login_faststart = (TextView) getView(this, "R.id.x_login_faststart");
		x_login_faststart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty name and password are passed because the fast path ignores them.
				doRegister("", "", true);
			}
		});

		ExtendTextView x_login_register = (ExtendTextView) getView(this, "R.id.x_login_register");
		if (x_login_register != null) {
			x_login_register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(3);
				}
			});
		}

		ExtendTextView x_login_findpwd = (ExtendTextView) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_login_findpwd"));
		x_login_findpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(5);
			}
		});
	}

	/**
	 * Wires the real-name panel; a close button is shown only when the SDK's real-name switch is
	 * on, letting the user skip the check.
	 */
	private void initRealName() {

		x_realname_name = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this, "R.id.x_realname_name"));
		x_realname_identify = (ExtendEditText) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_realname_identify"));
		x_realname_name.setnextedit(x_realname_identify);

		Button x_realname_go = (Button) findViewById(ResourceUtils.getResourceID(this, "R.id.x_realname_go"));
		x_realname_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRealName();
			}
		});

		if (SdkManager.getInstance().getRealnameSwitch()) {
			LinearLayout x_realname_close = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
					"R.id.x_realname_close"));
			x_realname_close.setVisibility(View.VISIBLE);
			x_realname_close.setEnabled(true);
			x_realname_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skipping reports success with the stored account as is and finishes without
					// the transition used by closeLoginActivity.
					SdkManager.getInstance().loginSucCallBack(loginId, loginTypeName, loginName, loginPwd, loginToken,
							loginUserType, SdkManager.getInstance().getHid());

					finish();
				}
			});
		}
	}

	/**
	 * Wires both registration panels: account (name and password) and phone (number, SMS code and
	 * password), with links between them and back buttons to login.
	 */
	private void initRegister() {
		TextView x_register_user_jump = (TextView) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_register_user_jump"));
		x_register_user_jump.setEnabled(true);
		x_register_user_jump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This link leads to the phone-registration panel (message 3), while the one below
				// leads to account registration (message 4).
				handler.sendEmptyMessage(3);
			}
		});

		x_register_name = (ExtendEditText) getView(this, "R.id.x_register_name");
		x_register_pwd = (ExtendEditText) getView(this, "R.id.x_register_pwd");
		x_register_name.setnextedit(x_register_pwd);

		Button x_register_user_go = (Button) getView(this, "R.id.x_register_user_go");
		x_register_user_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister(x_register_name.getText().toString(), x_register_pwd.getText().toString(), false);
			}
		});

		LinearLayout x_register_user_back = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_register_user_back"));
		x_register_user_back.setEnabled(true);
		x_register_user_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(2);
			}
		});

		final ImageView x_regu_showpwdImg = (ImageView) getView(this, "R.id.x_regu_showpwdImg");
		LinearLayout x_regu_showpwd = (LinearLayout) getView(this, "R.id.x_regu_showpwd");
		x_regu_showpwd.setEnabled(true);

		// Starts visible to match showRegUserPwd = true, so the first click hides the password.
		x_register_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		x_regu_showpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegUserPwd = !showRegUserPwd;
				if (showRegUserPwd) {
					x_register_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					x_regu_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_hidepwd"));
				} else {
					x_register_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					x_regu_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_showpwd"));
				}
			}
		});

		TextView x_registerphone_jump = (TextView) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_registerphone_jump"));
		x_registerphone_jump.setEnabled(true);
		x_registerphone_jump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(4);
			}
		});

		LinearLayout x_registerphone_back = (LinearLayout) findViewById(ResourceUtils.getResourceID(this,
				"R.id.x_registerphone_back"));
		x_registerphone_back.setEnabled(true);
		x_registerphone_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(2);
			}
		});

		x_register_phone_number = (ExtendEditText) getView(this, "R.id.x_register_phone_number");
		x_register_phone_code = (ExtendEditText) getView(this, "R.id.x_register_phone_code");
		x_register_phone_pwd = (ExtendEditText) getView(this, "R.id.x_register_phone_pwd");
		x_register_phone_number.setnextedit(x_register_phone_code);
		x_register_phone_code.setnextedit(x_register_phone_pwd);

		final TextView x_register_phone_send = (TextView) getView(this, "R.id.x_register_phone_send");
		x_register_phone_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = x_register_phone_number.getText().toString();
				// The "format error" tip is shown when checkPhone returns true; otherwise the
				// countdown starts and an SMS of kind "register" is requested.
				if (ToolsUtil.checkPhone(phoneNum)) {

					ResourceUtils.showTipStr(LoginActivity.this, "手机号码格式错误");
				} else {
					x_register_phone_send.setEnabled(false);
					GlobalTimer.getInstance().delayRun(TKEY_REG, SMS_DELAY_SECS, new TTimerRunnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									x_register_phone_send.setEnabled(true);
									x_register_phone_send.setText(ResourceUtils.getString(LoginActivity.this,
											"R.string.x_register_phone_send"));
								}
							});
						}

						@Override
						public void onLeftTimeChanged(final TDelayTask task) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									x_register_phone_send.setText(String
											.format(ResourceUtils.getString(LoginActivity.this, "R.string.x_left_secs"),
													task.leftSecs));
									// As in the other countdowns, the button is enabled with one
									// second left and its text reset in run().
									if (task.leftSecs.get() == 1) {
										x_register_phone_send.setEnabled(true);
									}
								}
							});
						}
					});
					SdkManager.getInstance().reqSmsCode(x_register_phone_number.getText().toString(), "register",
							new SmsListener() {
								@Override
								public void renew() {
									GlobalTimer.getInstance().remove(TKEY_REG);

									x_register_phone_send.setEnabled(true);
									x_register_phone_send.setText(ResourceUtils.getString(LoginActivity.this,
											"R.string.x_register_phone_send"));
								}
							});
				}
			}
		});

		Button x_register_phone_go = (Button) getView(this, "R.id.x_register_phone_go");
		x_register_phone_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegisterPhone(x_register_phone_number.getText().toString(), x_register_phone_pwd.getText().toString(),
						x_register_phone_code.getText().toString(), "R.string.x_register_suc", "R.string.x_register_fail");
			}
		});

		final ImageView x_regp_showpwdImg = (ImageView) getView(this, "R.id.x_regp_showpwdImg");
		LinearLayout x_regp_showpwd = (LinearLayout) getView(this, "R.id.x_regp_showpwd");
		x_regp_showpwd.setEnabled(true);

		// Starts visible to match showRegPhonePwd = true.
		x_register_phone_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		x_regp_showpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegPhonePwd = !showRegPhonePwd;
				if (showRegPhonePwd) {
					x_register_phone_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					x_regp_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_hidepwd"));
				} else {
					x_register_phone_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					x_regp_showpwdImg.setBackgroundResource(ResourceUtils.getResourceID(LoginActivity.this,
							"R.drawable.x_login_showpwd"));
				}
			}
		});
	}

	/**
	 * Each init step binds its own panel; initAni runs first so the animations exist before any
	 * transition.
	 */
	private void initView() {
		initAni();
		initLogin();
		initFindPwd();
		initRegister();
		initBindPhone();
		initRealName();
	}

	/**
	 * The parameter loginUserType shadows the field, so this. is needed to store it.
	 */
	private void saveLoginInfo(String id, String typeName, String name, String password, String token, int loginUserType) {
		loginId = id;
		loginTypeName = typeName;
		loginName = name;
		loginPwd = password;
		loginToken = token;
		this.loginUserType = loginUserType;
	}

	/**
	 * Fills the login fields from a stored user, writing empty text for a missing name or
	 * password; null hides the chooser button and leaves the fields as they are.
	 */
	private void updateCurrSelectedUser(SimpleUser user) {
		if (user != null) {
			x_login_accountlist_img.setVisibility(View.VISIBLE);
			String lastUsername = user.getUsername();
			Log.d("XSDK", "the lastUsername is " + lastUsername);
			if (!TextUtils.isEmpty(lastUsername)) {
				x_login_username.setText(lastUsername);
			} else {
				x_login_username.setText("");
			}

			if (TextUtils.isEmpty(user.getPassword())) {
				x_login_userpwd.setText("");
			} else {
				x_login_userpwd.setText(user.getPassword());
			}
		} else {
			x_login_accountlist_img.setVisibility(View.GONE);
		}
	}

	/**
	 * Goes back to a panel: hides the current one with the right-out slide, shows the target with
	 * right-in, then records it; the current key must be valid, or findViewById returns null.
	 */
	private void viewBack(String back_resource) {
		LinearLayout oldview = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, view_resource));
		LinearLayout newview = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, back_resource));
		oldview.setVisibility(View.GONE);
		oldview.startAnimation(right_out);
		newview.setVisibility(View.VISIBLE);
		newview.startAnimation(right_in);
		view_resource = back_resource;
	}

	/**
	 * Moves forward to a panel with the left slides; otherwise works like viewBack.
	 */
	private void viewSet(String new_resource) {
		LinearLayout oldview = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, view_resource));
		LinearLayout newview = (LinearLayout) findViewById(ResourceUtils.getResourceID(this, new_resource));
		oldview.setVisibility(View.GONE);
		oldview.startAnimation(left_out);
		newview.setVisibility(View.VISIBLE);
		newview.startAnimation(left_in);
		view_resource = new_resource;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every result to SdkManager without filtering on the request code.
		SdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint({ "InlinedApi", "SourceLockedOrientationActivity" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (SdkManager.getInstance().isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(ResourceUtils.getResourceID(this, "R.layout.x_user_login"));
		initView();
		handler = new MyHandler(this);
		// With AutoToReal the account comes from intent extras, is stored as current, and the
		// real-name panel opens; the permission request is skipped on this path.
		autoLoginReal = getIntent().getBooleanExtra("AutoToReal", false);
		if (autoLoginReal) {
			loginId = getIntent().getStringExtra("autoId");
			loginName = getIntent().getStringExtra("autoName");
			loginPwd = getIntent().getStringExtra("autoPass");
			loginToken = getIntent().getStringExtra("autoToken");
			loginTypeName = getIntent().getStringExtra("autoType");
			loginUserType = getIntent().getIntExtra("autoUserType", 0);
			DataManager.getInstance().setCurrLoginedUser(loginId, loginTypeName, loginName, loginPwd, loginToken,
					loginUserType);
			startRealName();
		} else {
			// Success and failure both send message 1, so the login panel appears only after the
			// permission dialog is answered.
			reqPermissions(REQUEST_CODE_PM_STORE, "android.permission.WRITE_EXTERNAL_STORAGE");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionGen dispatches the result to the method annotated with the matching request
		// code below.
		PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	public void reqPermissions(int reqcode, String... permissions) {
		PermissionGen.with(this).addRequestCode(reqcode).permissions(permissions).request();
	}

	@PermissionSuccess(requestCode = REQUEST_CODE_PM_STORE)
	public void perssionSuccessOnStore() {
		Log.d("XSDK", "storage permission request success");
		handler.sendEmptyMessage(1);
	}

	@PermissionFail(requestCode = REQUEST_CODE_PM_STORE)
	public void permissionFailOnStore() {
		Log.d("XSDK", "storage permission request failed");
		Toast.makeText(this, ResourceUtils.getString(LoginActivity.this, "R.string.x_pm_store_tip"), Toast.LENGTH_SHORT)
				.show();
		// A refusal only shows a tip; login still continues.
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the SDK's operating flag, then cancels all three SMS countdowns so their
		// callbacks do not update views of a destroyed activity.
		SdkManager.getInstance().setOperating(false);
		GlobalTimer.getInstance().remove(TKEY_REG);
		GlobalTimer.getInstance().remove(TKEY_BIND);
		GlobalTimer.getInstance().remove(TKEY_FIND_PWD);
		SdkManager.getInstance().hideProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so fields are refilled from the last logged-in user whenever the
		// screen returns to the foreground.
		SimpleUser user = DataManager.getInstance().getLastLoginedUser(this);
		updateCurrSelectedUser(user);
	}

	private AnimationListener animationListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Blocks touches while a panel slides; onAnimationEnd allows them again.
			SdkManager.getInstance().setCan_touch(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			SdkManager.getInstance().setCan_touch(true);
		}
	};

	/**
	 * Links the storage request in onCreate to the two annotated permission callbacks.
	 */
	private final static int REQUEST_CODE_PM_STORE = 10001;

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed
	 * activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LoginActivity> mActivity;

		public MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				// Message numbers map to panel changes: 1 opens login, 2 goes back to login, 3 to
				// 9 move forward to the registration, recovery and bind panels, 10 and 13 open
				// real-name, and 11 and 12 go back to the recovery chooser.
				switch (msg.what) {
				case 1:
					activity.startLogin();
					break;
				case 2:
					activity.viewBack(LAYOUT_KEY.x_login_view);
					break;
				case 3:
					activity.viewSet(LAYOUT_KEY.x_register_phone_view);
					break;
				case 4:
					activity.viewSet(LAYOUT_KEY.x_register_user_view);
					break;
				case 5:
					activity.viewSet(LAYOUT_KEY.x_findpwd_select_view);
					break;
				case 6:
					activity.viewSet(LAYOUT_KEY.x_findpwd_help_view);
					break;
				case 7:
					activity.viewSet(LAYOUT_KEY.x_findpwd_phone_viewone);
					break;
				case 8:
					activity.viewSet(LAYOUT_KEY.x_findpwd_phone_viewtwo);
					break;
				case 9:
					activity.viewSet(LAYOUT_KEY.x_bindphone_view);
					break;
				case 10:
					activity.viewSet(LAYOUT_KEY.x_realname_auth);
				case 13:
					activity.startRealName();
					break;
				case 11:
					activity.viewBack(LAYOUT_KEY.x_findpwd_select_view);
				case 12:
					activity.viewBack(LAYOUT_KEY.x_findpwd_select_view);
					break;
				}
			}
		}
	}
}
