/*
 * Keeps one floating button overlaid on a game Activity through WindowManager, with a menu panel
 * for user center, gift center, account switching and closing. showFloatView always tears the
 * overlay down with doDestroy before rebuilding it in createFloatView, so views, layout params and
 * the Timer are fresh for the given Activity. Touches drag the button or toggle the panel, and
 * each interaction restarts a three-second TimerTask. Its message, handled on the main looper,
 * collapses the panel and tucks the button half off the left edge.
 */
package com.xxx.sdk.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xxx.sdk.activities.GiftCenterActivity;
import com.xxx.sdk.activities.UserCenterActivity;
import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.ApkHelper;
import com.xxx.sdk.core.utils.DimenUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.SimpleUser;

import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService {
	
	private static FloatWindowService instance;
	
	/**
	 * Alpha values passed to ApkHelper.setImageAlpha: the dimmer NORMAL for the idle button, and
	 * the fully opaque LIGHT while dragging or while the panel is open.
	 */
	private final static int ALPHA_NORMAL = 100;
	private final static int ALPHA_LIGHT = 255;
	/**
	 * isMoving marks the current gesture as a drag so that ACTION_UP does not toggle the panel;
	 * isOpenBigView tracks whether the menu panel is visible.
	 */
	private boolean isMoving = false;
	private boolean isOpenBigView = false;
	
	private RelativeLayout parentView;
	private RelativeLayout floatView;
	private ImageButton btnFloatView;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager wm;
	
	private RelativeLayout bigView;
	
	private TextView menuUsercenter;
	private TextView menuSwitchAccount;
	private TextView menuGift;
	private TextView menuClear;
	
	private boolean isInitingLoader = false;		//正忙中	
	private TimerTask mTimerTask;
	private Timer mTimer;
	
	private final int HANDLER_TYPE_HIDE_LOGO = 1001;/*延迟隐藏*/ 
	
	private Activity context;
	
	/**
	 * Timer tasks run on the Timer's own thread, so they only post HANDLER_TYPE_HIDE_LOGO here;
	 * this handler runs on the main looper, where views may be changed.
	 */
	final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
				// doDestroy clears these fields, so a message that arrives after teardown is
				// dropped rather than touching released views.
				if(context == null || floatView == null || layoutParams == null || parentView == null) {
					return ;
				}
				
				// Collapse: move the window to the left edge, close the panel and push the new
				// position, then give the parent a negative 25dp left margin so part of the button
				// sits off screen.
				layoutParams.x = 0;
				isInitingLoader = false;
				switchSmallView();
				wm.updateViewLayout(floatView, layoutParams);
				RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
				lp.setMargins(-DimenUtils.dp2px(context.getResources(), 25), 0, 0, 0);
				parentView.setLayoutParams(lp);
				Log.e("XSDK", "HANDLER_TYPE_HIDE_LOGO");
			}
			super.handleMessage(msg);
		}
	};
	
	public static FloatWindowService getInstance() {
		if(instance == null) {
			instance = new FloatWindowService();
		}
		return instance;
	}
	
	private FloatWindowService() {
		
	}
	
	/**
	 * Tearing down first means a repeated call, or a call with a different Activity, never leaves
	 * an older overlay attached.
	 */
	public void showFloatView(Activity context) {
		doDestroy();
		createFloatView(context);
		timerForHide();
	}
	
	public void hideFloatView() {
		Log.d("XSDK", "hide float view...");
		doDestroy();
	}
	
	private void createFloatView(final Activity context) {
		Log.d("XSDK", "createFloatView called");
		// This returns before the context is stored when the app is in the background; doDestroy
		// has already nulled mTimer, so the timerForHide that follows schedules nothing.
		boolean runInBack = ApkHelper.isBackground(context);
		if(runInBack){
			Log.d("XSDK", "apk now running in background");
			return;
		}
		
		this.context = context;
		// Each view is built only when null, but showFloatView runs doDestroy first, so every
		// createFloatView inflates a new layout and finds its children again.
		if(floatView == null) {
			Log.d("XSDK", "floatView == null");
			int viewID = ResourceUtils.getResourceID(context.getApplicationContext(), "R.layout.x_float_view");
			floatView = (RelativeLayout)View.inflate(context.getApplicationContext(), viewID, null);
		}
		
		if(parentView == null) {
			Log.d("XSDK", "parentView == null");
			parentView = (RelativeLayout)ResourceUtils.getViewByParent(floatView, "R.id.x_float_parent");
		}
		
		if(btnFloatView == null) {
			Log.d("XSDK", "btnFloatView == null");
			btnFloatView  = (ImageButton)ResourceUtils.getViewByParent(floatView, "R.id.x_btn");
			int rID = ResourceUtils.getResourceID(context.getApplicationContext(), "R.drawable.x_contacticon");
			btnFloatView.setImageResource(rID);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ApkHelper.setImageAlpha(btnFloatView, ALPHA_NORMAL);
			} else {
				btnFloatView.setBackgroundColor(ALPHA_NORMAL);
			}
			// Handles both drag and tap; returning true keeps the following MOVE and UP events
			// coming to this listener.
			btnFloatView.setOnTouchListener(new OnTouchListener() {
				int lastX, lastY;

				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// 获取相对屏幕的坐标，即以屏幕左上角为原点	
					removeTimerTask();
					// Every touch event first cancels any pending hide task, so the button cannot
					// collapse during a gesture; UP arms it again.
					switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
		
						// A press shows the button at its full, unshifted position and records the
						// raw screen point that MOVE deltas are measured from.
						isMoving = false;
						isInitingLoader = true;
						
						showWholeView();
		
						lastX = (int) e.getRawX();
						lastY = (int) e.getRawY();
	
						break;
					case MotionEvent.ACTION_MOVE:
						if(isOpenBigView) return false;

						ApkHelper.setImageAlpha(btnFloatView, ALPHA_LIGHT);
						wm.updateViewLayout(floatView, layoutParams);

						// The change since the previous event is added to the window offset, and
						// the new raw point becomes the reference for the next event.
						int dx = (int) e.getRawX() - lastX;
						int dy = (int) e.getRawY() - lastY;

						layoutParams.x += dx;
						layoutParams.y += dy;

						// 记录坐标点
						lastX = (int) e.getRawX();
						lastY = (int) e.getRawY();
					
						// Squared step distance: dx=3 and dy=4 give 9+16=25, which is above 20, so
						// the gesture counts as a drag; dx=2 and dy=4 give 20, which does not.
						int delta = Math.abs(dx * dx) + Math.abs(dy * dy);
						if (delta > 20) {
							isMoving = true;
						}
						
						break;
					case MotionEvent.ACTION_UP:
						// Ending a drag dims the button, restarts the hide timer and returns
						// without toggling the panel.
						if(isMoving) {
							isMoving = false;
							ApkHelper.setImageAlpha(btnFloatView, ALPHA_NORMAL);
							timerForHide();
							return false;
						}
						
						// A tap with no drag opens or closes the menu panel, then restarts the
						// hide timer.
						if(isOpenBigView) {
							switchSmallView();
						} else {
							switchBigView();
						}
						timerForHide();
	
						break;
					}
					return true;
				}
	
			});
		}
		
		// Window parameters are set up once per overlay; the decor view's token ties the overlay
		// window to this Activity.
		if(layoutParams == null) {
			Log.d("XSDK", "layoutParams == null");
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			layoutParams = new WindowManager.LayoutParams();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				layoutParams.type = LayoutParams.TYPE_TOAST;
				layoutParams.type = LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			} else {
				layoutParams.type = LayoutParams.TYPE_PHONE;
			}
			IBinder windowToken = context.getWindow().getDecorView().getWindowToken();
			layoutParams.token = windowToken;
			layoutParams.format = PixelFormat.RGBA_8888;
			// NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input, and touches outside the button,
			// reach the Activity underneath.
			layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
			
			// With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, so the
			// button starts at the left edge, 80px down.
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.x = 0;
			layoutParams.y = 80;
			 //以屏幕左上角为原点，设置x、y初始值
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			
			floatView.setVisibility(View.VISIBLE);
			wm.addView(floatView, layoutParams);
		}
		
		// A new Timer is needed because doDestroy cancels the old one, and a cancelled
		// java.util.Timer cannot schedule tasks.
		if(mTimer == null) {
			Log.d("XSDK", "mTimer == null");
			mTimer = new Timer();
		}
		
		initBigUI();
	}
	
	/**
	 * Looks up the menu panel and its four entries inside the current floatView and routes their
	 * clicks to mClick, so it must run after floatView is inflated.
	 */
	private void initBigUI() {
		bigView = (RelativeLayout)ResourceUtils.getViewByParent(floatView, "R.id.x_xmt_msg");
		menuUsercenter = (TextView)ResourceUtils.getViewByParent(floatView, "R.id.x_xmt_title1");
		menuGift = (TextView)ResourceUtils.getViewByParent(floatView, "R.id.x_xmt_title2");
		menuSwitchAccount = (TextView)ResourceUtils.getViewByParent(floatView, "R.id.x_xmt_title3");
		menuClear = (TextView)ResourceUtils.getViewByParent(floatView, "R.id.x_xmt_title4");
		
		menuUsercenter.setOnClickListener(mClick);
		menuGift.setOnClickListener(mClick);
		menuClear.setOnClickListener(mClick);
		menuSwitchAccount.setOnClickListener(mClick);
		
		isInitingLoader = true;
		Log.d("XSDK", "initBigUI");
	}
	
	private void halfFloatView() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(!isOpenBigView) {
					showHalfView();
				}
				
			}
		}, 3000);
	}
	
	private void showHalfView() {
		if(context == null || floatView == null || layoutParams == null || parentView == null) {
			return ;
		}
		layoutParams.x = 0;
		wm.updateViewLayout(floatView, layoutParams);
		RelativeLayout.LayoutParams lp =
		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
		lp.setMargins(-DimenUtils.dp2px(context.getResources(), 25), 0, 0, 0);
		parentView.setLayoutParams(lp);
	}
	
	private void showWholeView() {
		RelativeLayout.LayoutParams lp =
		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
		lp.setMargins(0, 0, 0, 0);
		parentView.setLayoutParams(lp);
	}
	
	private void switchBigView() {
		isOpenBigView = true;
		if(bigView != null) {
			bigView.setVisibility(View.VISIBLE);
		}
		if(btnFloatView != null) {
			ApkHelper.setImageAlpha(btnFloatView, ALPHA_LIGHT);
		}
	}
	
	/**
	 * Hides the panel and dims the button; a closing tap calls it, and so does the hide handler.
	 */
	private void switchSmallView() {
		isOpenBigView = false;
		if(bigView != null) {
			bigView.setVisibility(View.GONE);
		}
		if(btnFloatView != null) {
			ApkHelper.setImageAlpha(btnFloatView, ALPHA_NORMAL);
		}
	}
	
	/**
	 * Replaces any pending hide task with a new one that fires after three seconds; a TimerTask
	 * can be scheduled only once, so each call creates a new instance.
	 */
	private void timerForHide() {
		isInitingLoader = true;
		if (mTimerTask != null) {
			try {
				mTimerTask.cancel();
				mTimerTask = null;
			} catch (Exception e1) {

			}
		}
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = mTimerHandler.obtainMessage();
				message.what = HANDLER_TYPE_HIDE_LOGO;
				mTimerHandler.sendMessage(message);
			}
		};
		// No Timer exists between doDestroy and the next successful createFloatView, so in that
		// window the task is built but never scheduled.
		if (isInitingLoader && mTimer != null) {
			mTimer.schedule(mTimerTask, 3 * 1000);
		}
	}
	
	private void removeTimerTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Removes the view from the window, stops the Timer, cancels pending hide work both as a task
	 * and as a queued message, and drops the view references so they are rebuilt next time;
	 * context and wm are kept.
	 */
	private void doDestroy() {
		if(wm != null) {
			try {
				if(floatView != null) {
					wm.removeViewImmediate(floatView);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		removeTimerTask();
		try {
			mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
		} catch(Exception e) {
			
		}
		floatView = null;
		parentView = null;
		btnFloatView = null;
		layoutParams = null;
		bigView = null;
		isOpenBigView = false;
	}
	
	/**
	 * The close entry tears the overlay down; the two web entries need a logged-in user and open
	 * an Activity with a built URL; switch account is handled by SdkManager.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (context == null) {
				Log.e("XSDK", "context is null.");
				return;
			}

			if (v == menuClear) {
				hideFloatView();
			}
			if(v == menuUsercenter) {
				SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
				if (user == null) {
					ResourceUtils.showTip(context, "R.string.x_need_login");
					return;
				}
				
				String url = Constants.getURL(Constants.FUC_USER_CENTER);
				String gameId = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
				String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
				String uid = user.getId();
				String token = user.getToken();
				// The query appends gameId, uid, token, appKey and fromPlatform=1 to the base URL
				// as they are, with no URL encoding.
				StringBuilder sb = new StringBuilder();
				sb.append("?").append("gameId=").append(gameId).append("&uid=").append(uid)
					.append("&token=").append(token).append("&appKey=").append(appKey)
					.append("&fromPlatform=1");
				url += sb.toString();
				
				// token and appKey are kept out of the log
				Log.d("XSDK", "user center url:" + Constants.getURL(Constants.FUC_USER_CENTER));

				String title = ResourceUtils.getString(context, "R.string.x_usercenter");
				Intent intent = new Intent(context, UserCenterActivity.class);
				// CLEAR_TOP brings an existing UserCenterActivity to the top and finishes any
				// activities above it, rather than adding another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", title);
				intent.putExtra("url", url);
				context.startActivity(intent);
			} else if(v == menuGift) {
				SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
				if (user == null) {
					ResourceUtils.showTip(context, "R.string.x_need_login");
					return;
				}
				
				String url = Constants.getURL(Constants.FUC_GIFT_CENTER);
				String gameId = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
				String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
				String uid = user.getId();
				String token = user.getToken();
				StringBuilder sb = new StringBuilder();
				// Same query as the user center, but without fromPlatform.
				sb.append("?").append("gameId=").append(gameId).append("&uid=").append(uid)
					.append("&token=").append(token).append("&appKey=").append(appKey);
				url += sb.toString();
				
				// token and appKey are kept out of the log
				Log.d("XSDK", "gift center url:" + Constants.getURL(Constants.FUC_GIFT_CENTER));
				
				String title = ResourceUtils.getString(context, "R.string.x_giftcenter");
				Intent intent = new Intent(context, GiftCenterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", title);
				intent.putExtra("url", url);
				context.startActivity(intent);
			} else if(v == menuSwitchAccount) {
				Log.e("XSDK", "menuSwitch");

				SdkManager.getInstance().switchAccount();
			}
		}
	};

}
