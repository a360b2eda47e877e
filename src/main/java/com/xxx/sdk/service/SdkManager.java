/*
 * Acts as the central coordinator for a game SDK on Android: it starts the SDK, drives login and
 * payment, shows the float view and runs a heartbeat timer. Init loads properties into SdkConfig,
 * asks for the phone-state permission, then doInit hands off to LoginManager and reports back to
 * the game on the UI thread. Login either offers an auto-login dialog or opens LoginActivity, and
 * the result comes back through loginSucCallBack or loginFailCallBack, which record the user in
 * DataManager, notify the game and show the float view. Pay validates the order and hands it to
 * PayPlugin, whose outcome returns through paySucCallback or payFailCallback. Login and pay share
 * the operating flag and lastOperatingTime, and both need init to have stored the activity and
 * config first.
 */
package com.xxx.sdk.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.xxx.sdk.XConfig;
import com.xxx.sdk.activities.LoginActivity;
import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.constants.StateCode.InitStateCode;
import com.xxx.sdk.constants.StateCode.LoginStateCode;
import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.http.entity.ByteArrayEntity;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.EncryptUtils;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.data.PayOrder;
import com.xxx.sdk.data.SdkConfig;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.ILogoutListener;
import com.xxx.sdk.listener.ISDKExitListener;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.listener.ISDKPayListener;
import com.xxx.sdk.pay.PayPlugin;
import com.xxx.sdk.utils.GlobalRequestFactory;
import com.xxx.sdk.utils.GlobalTimer;
import com.xxx.sdk.widgets.AutoLoginDialog;
import com.xxx.sdk.widgets.ExitDialog;
import com.xxx.sdk.widgets.RealConfirmDialog;
import com.xxx.sdk.widgets.SimpleProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all SDK state in one instance, and its fields are changed by game calls, UI-thread
 * runnables and HTTP callbacks alike.
 */
public class SdkManager {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static SdkManager instance = null;
    private Application mApplication;
    /**
     * The activity passed to init, which stays null until init runs; login, the callbacks, SMS
     * requests and the float view all post to it or show UI with it.
     */
    private Activity context;
    private SimpleProgressDialog progressDialog;
    private ISDKListener initListener;
    private ISDKLoginListener loginListener;
    private ISDKPayListener payListener;

    private int payMode;
    private ILogoutListener logoutListener;

    private SdkConfig sdkConfig;
    /**
     * The heartbeat only starts when this is non-null, longer than one character and not the text
     * "null".
     */
    private String hid;
    private boolean can_touch = true;

    /**
     * Starts true, is cleared by a failed login, logout or switchAccount, and is set again by a
     * successful login; it decides whether login may offer AutoLoginDialog.
     */
    private boolean autoLogin = true;

    /**
     * Zero means unset; a positive value set here wins over the manifest metadata.
     */
    private int subChannelID = 0;

    /**
     * Shared by login and pay and cleared by their callbacks; it is volatile because the callbacks
     * may arrive on other threads.
     */
    private volatile boolean operating = false;

    /**
     * Epoch millis of the last accepted login or pay. If operating is still true and the last
     * start was at 5000, a call at 5800 is dropped (800 <= 1000), but a call at 6200 goes ahead.
     */
    private long lastOperatingTime = 0;

    /**
     * The task and timer are created together in startHeartTimer and cancelled together in
     * stopTimer.
     */
    private HeartTask heartTask;
    private Timer heartTimer;

    /**
     * A value of 0 makes getRealnameSwitch return true, and any other value makes it return false.
     */
    private int realnameSwitch = 0;

    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    /**
     * The test is inverted: the raw value 0 maps to true.
     */
    public boolean getRealnameSwitch() {
        return realnameSwitch == 0;
    }

    public void setRealnameSwitch(int realnameSwitch) {
        this.realnameSwitch = realnameSwitch;
    }

    /**
     * Hides the float view, which also stops the heartbeat, and prints any exception instead of
     * passing it on to the caller's teardown.
     */
    public void destroy() {
        try {
            hideFloatView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit dialog with its themed style resource and hands it the game's exit listener.
     */
    public void exit(final Activity context, final ISDKExitListener exitListener) {
        ExitDialog dialog = new ExitDialog(context,
                ResourceUtils.getResourceID(context, "R.style.X_AlertDialog_Exit"));
        dialog.setExitListener(exitListener);
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * Returns the same activity as getActivity, typed as a Context.
     */
    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return context;
    }

    public void setSubChannelID(int subChannelID) {
        this.subChannelID = subChannelID;
    }

    /**
     * Resolves in this order: explicit setter, then XSDK_CHANNEL_ID metadata, then 0. Metadata
     * "12" gives 12, while "abc" throws NumberFormatException, which is caught and yields 0.
     */
    public int getSubChannelID(Context ctx) {
        if (this.subChannelID > 0) {
            return this.subChannelID;
        }
        String sub = GUtils.getMetaData(ctx, "XSDK_CHANNEL_ID");
        if (!TextUtils.isEmpty(sub)) {
            try {
                return Integer.valueOf(sub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public void init(final Activity context, XConfig cfg, final ISDKListener initListener,
                     final ILogoutListener logoutListener) {
        Properties properties = null;
        try {
            properties = ResourceUtils.getProperties(context, "R.raw.x_params");
        } catch (Exception e) {
            Log.e("XSDK", "init:", e);
            // A failure here is reported, but init keeps going and builds the config with null
            // properties.
            initListener.onFailed(InitStateCode.NOTFOUND_IO_EXP);

        }
        this.sdkConfig = new SdkConfig(cfg, properties);
        this.initListener = initListener;
        this.logoutListener = logoutListener;
        // Stored before the permission request because doInit and its runnables read these fields.
        this.context = context;
        try {
            // With no network only a toast appears, and initListener gets neither success nor
            // failure.
            if (!GUtils.isNetworkAvailable(context)) {
                Toast.makeText(context, ResourceUtils.getString(context, "R.string.x_no_network"), Toast.LENGTH_SHORT).show();
            } else {
                // Both a grant and a denial continue into doInit; a denial only adds a tip toast.
                GlobalRequestFactory.getInstance().requestPermission(context, GlobalRequestFactory.REQUEST_CODE_READ_PHONE, new GlobalRequestFactory.IRequestResultListener() {
                    @Override
                    public void onSuccess(int action) {
                        Log.d("XSDK", "read phone permission request success");
                        doInit();
                    }

                    @Override
                    public void onFailed() {
                        Log.d("XSDK", "read phone request failed");
                        Toast.makeText(context, ResourceUtils.getString(context, "R.string.x_pm_store_tip"), Toast.LENGTH_SHORT)
                                .show();
                        doInit();
                    }
                }, "android.permission.READ_PHONE_STATE");
            }

        } catch (Exception e) {
            Log.e("XSDK", "init", e);
            // Exceptions thrown while requesting the permission are reported as INIT_EXCEPTION.
            initListener.onFailed(InitStateCode.INIT_EXCEPTION);
        }
    }

    /**
     * Cancels and nulls both objects, because a cancelled java.util.Timer cannot be scheduled
     * again and would throw IllegalStateException.
     */
    public void stopTimer() {
        Log.d("XSDK", "over timer");
        if (null != heartTimer) {
            heartTimer.cancel();
            heartTimer = null;
        }
        if (null != heartTask) {
            heartTask.cancel();
            heartTask = null;
        }
    }

    public void startHeartTimer() {
        // Stopping first means repeated calls from showFloatView and loginSucCallBack never leave
        // two timers beating.
        stopTimer();
        // For example, "0" is rejected for its length and "NULL" for the case-insensitive match.
        if (hid != null && hid.length() > 1 && !hid.equalsIgnoreCase("null")) {

            // After stopTimer both are null, so this branch always builds a fresh timer and task.
            if (null == heartTimer) {
                heartTimer = new Timer();
                if (null == heartTask) {
                    heartTask = new HeartTask();
                }
            }

            // first beat after one second, then once a minute
            if (null != heartTimer && null != heartTask) {
                heartTimer.schedule(heartTask, 1000, 1000 * 60);
            }
        }
    }

    /**
     * Delegates to LoginManager.init and relays its result to the game on the UI thread through
     * the stored activity.
     */
    private void doInit() {
        LoginManager.getInstance().init(context, new ISDKListener() {

            public void onSuccess() {
                context.runOnUiThread(new Runnable() {

                    public void run() {
                        try {
                            Log.d("XSDK", "init sms suc");
                            if (SdkManager.this.initListener != null) {
                                SdkManager.this.initListener.onSuccess();
                            }
                        } catch (Exception ex) {
                            if (SdkManager.this.initListener != null) {
                                // Code 4 is reported when the game's own onSuccess throws.
                                SdkManager.this.initListener.onFailed(4);
                            }
                            ex.printStackTrace();
                        }
                    }
                });
            }

            public void onFailed(final int code) {
                context.runOnUiThread(new Runnable() {

                    public void run() {
                        if (SdkManager.this.initListener != null) {
                            SdkManager.this.initListener.onFailed(code);
                        }
                    }
                });
            }
        });
    }

    public void setOperating(boolean operating) {
        this.operating = operating;
    }

    public boolean isCan_touch() {
        // Touch is refused while HttpClient reports a request is waiting, even if can_touch is
        // true.
        return can_touch && !HttpClient.getInstance().isWaiting();
    }

    public boolean isLandscape() {
        // Defaults to landscape when either the config or its game config is missing.
        return sdkConfig == null || sdkConfig.getGameCfg() == null ? true : sdkConfig.getGameCfg().isLandscape();
    }

    public boolean isUserLogined() {
        return DataManager.getInstance().getCurrLoginedUser() != null;
    }

    public void submitGameData(Activity activity, GameUserData data, ISDKListener listener) {
        LoginManager.getInstance().submitGameData(activity, data, listener);
    }

    /**
     * The checks run in order: network, init state, duplicate guard, then the choice of UI. The
     * early exits before the guard leave operating untouched, and the listener is stored before
     * the init check so later callbacks reach it.
     */
    public void login(ISDKLoginListener listener) {
        if (!GUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, ResourceUtils.getString(context, "R.string.x_no_network"), Toast.LENGTH_SHORT).show();
            return;
        }
        loginListener = listener;
        if (sdkConfig.initFail()) {
            Log.e("XSDK", "sdk init fail");
            Toast.makeText(context, ResourceUtils.getString(context, "R.string.x_no_init"), Toast.LENGTH_SHORT).show();
            listener.onFailed(LoginStateCode.SDK_INIT_FAIL, "初始化失败");
            return;
        }
        if (operating && System.currentTimeMillis() - lastOperatingTime <= 1000) {
            Log.w("XSDK", "login is operating. please don't do it again.");
            return;
        }
        operating = true;
        lastOperatingTime = System.currentTimeMillis();

        final SimpleUser lastUser = DataManager.getInstance().getLastLoginedUser(context);
        // The auto-login dialog needs auto login enabled, a saved last user and no current user;
        // otherwise LoginActivity opens directly.
        if (autoLogin && lastUser != null && !isUserLogined()) {
            AutoLoginDialog dialog = new AutoLoginDialog();
            dialog.setUser(lastUser);
            dialog.setChangeAccountListener(new AutoLoginDialog.ChangeAccountListener() {
                public void onChangeAccount() {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            FragmentManager fm = context.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "AutoLoginDialog");
            // Allows the dialog to be added even after the activity saved its state, at the cost
            // of it being dropped on restore.
            ft.commitAllowingStateLoss();
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    /**
     * Clearing operating lets a retry through at once, and clearing autoLogin sends the next login
     * straight to LoginActivity.
     */
    public void loginFailCallBack(final int code, final String msg) {
        operating = false;
        autoLogin = false;
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (SdkManager.this.loginListener != null) {
                    SdkManager.this.loginListener.onFailed(code, msg);
                }
            }
        });
    }

    public void loginSucCallBack(final String id, final String typeName, final String name, final String password, final String accessToken, final int userType, final String hid) {
        operating = false;
        autoLogin = true;
        // The user is recorded as current and saved before the game hears about it, and this
        // happens on the calling thread.
        DataManager.getInstance().setCurrLoginedUser(id, typeName, name, password, accessToken, userType);
        DataManager.getInstance().addLoginedUser(context, id, typeName, name, password, accessToken, userType, true);
        Log.d("XSDK", hid + " ----" + userType);
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (SdkManager.this.loginListener != null) {
                    // userType 2 gets failure code 202 instead of success, although the user was
                    // already stored as current above.
                    if (userType != 2) {
                        SdkManager.this.loginListener.onSuccess(id, name, accessToken, userType, hid);
                    } else {
                        Log.e("XSDK", "8岁以下登录失败");
                        SdkManager.this.loginListener.onFailed(202, "根据文化部要求8岁以下不能登录");
                    }
                }
                // For the same userType a RealConfirmDialog with a resource text is also shown,
                // and its button only dismisses it.
                if (userType == 2) {
                    String content = ResourceUtils.getString(context, "R.string.x_real_eight");
                    final RealConfirmDialog dialog = new RealConfirmDialog(context);
                    dialog.setContent(content);
                    dialog.setButton(new View.OnClickListener() {

                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // showFloatView also starts the heartbeat, so types 3 and 4 restart it a second
                // time through startHeartTimer's stop-then-start.
                showFloatView();
                if (userType == 3 || userType == 4) {
                    startHeartTimer();
                }
            }
        });
    }


    /**
     * Empty hook that leaves activity results unhandled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Clears the current user, disables auto login and hides the float view, which stops the
     * heartbeat, before telling the game.
     */
    public void logout() {
        autoLogin = false;
        DataManager.getInstance().setCurrLoginedUser(null);
        hideFloatView();
        if (logoutListener != null) {
            logoutListener.onLogout();
        }
    }

    /**
     * Must run before any request, because it initialises logging and the shared HttpClient with
     * the application.
     */
    public void onApplicationCreate(Application app) {
        mApplication = app;
        Log.init(app);
        HttpClient.getInstance().init();
    }

    /**
     * Tears down the logger, the HTTP client and the global timer that onApplicationCreate and the
     * SDK set up.
     */
    public void onApplicationTerminate() {
        Log.destory();
        HttpClient.getInstance().destroy();
        GlobalTimer.getInstance().destroy();
    }

    /**
     * Checks run in order and any failure returns without touching operating. A null listener only
     * logs, and a missing user triggers login with the stored login listener while the order is
     * dropped, so the game must call pay again. Empty product fields are reported with code 1.
     */
    public void pay(Activity activity, PayOrder data, ISDKPayListener listener) {
        if (listener == null) {
            Log.e("XSDK", "ISDKPayListener can not be null");
            return;
        }
        if (!GUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, ResourceUtils.getString(activity, "R.string.x_no_network"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (DataManager.getInstance().getCurrLoginedUser() == null) {
            ResourceUtils.showTip(activity, "R.string.x_pay_login_tip");
            login(loginListener);
            return;
        }
        if (TextUtils.isEmpty(data.getProductID())) {
            Log.e("XSDK", "productID can not be empty. please fix it");
            if (listener != null) {
                listener.onFailed(1, "productID can not be empty");
            }
            return;
        }
        if (TextUtils.isEmpty(data.getProductName())) {
            Log.e("XSDK", "productName can not be empty. please fix it");
            if (listener != null) {
                listener.onFailed(1, "productName can not be empty");
            }
            return;
        }
        if (TextUtils.isEmpty(data.getProductDesc())) {
            Log.e("XSDK", "productDesc can not be empty. please fix it");
            if (listener != null) {
                listener.onFailed(1, "productDesc can not be empty");
            }
            return;
        }

        // This guard shares its state with login, so a login started less than a second ago also
        // blocks pay.
        if (operating && System.currentTimeMillis() - lastOperatingTime <= 1000) {
            Log.w("XSDK", "login is operating. please don't do it again.");
            return;
        }
        lastOperatingTime = System.currentTimeMillis();
        operating = true;
        payListener = listener;
        // The payment is sent with the fixed values 1 and ALIPAY, whatever payMode holds.
        PayPlugin.getInstance().pay(activity, data, 1, PayPlatformType.ALIPAY);
    }

    /**
     * Resets the guard, closes any progress dialog and notifies once; nulling the listener makes
     * any later duplicate callback a no-op.
     */
    public void payFailCallback(final int code, final String msg) {
        operating = false;
        SdkManager.getInstance().hideProgress();
        if (payListener != null) {
            payListener.onFailed(code, msg);
        }
        payListener = null;
    }

    /**
     * Mirrors payFailCallback, handing the order id to the game before dropping the listener.
     */
    public void paySucCallback(String orderId) {
        operating = false;
        SdkManager.getInstance().hideProgress();
        if (payListener != null) {
            payListener.onSuccess(orderId);
        }
        payListener = null;
    }

    public void reqSmsCode(String phoneNum) {
        // Uses the type "unknow" and no listener, so failures only show a tip.
        reqSmsCode(phoneNum, "unknow", null);
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int mode) {
        this.payMode = mode;
    }

    /**
     * Reads the app id and key from the config, so init must have run. The request is signed and
     * posted on a background thread, and every result is shown on the UI thread.
     */
    public void reqSmsCode(final String phoneNum, String type, final SmsListener listener) {
        String appID = getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = getInstance().getSdkConfig().getGameCfg().getAppKey();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phoneNum);
        params.put("gameAppId", appID);
        params.put("type", type);
        // The timestamp makes each request's signature differ.
        params.put("time", String.valueOf(System.currentTimeMillis()));

        // The signature covers the four fields above and is added to the map afterwards.
        params.put("sign", GUtils.md5Sign(params, appKey));

        GUtils.runInThread(new Runnable() {
            public void run() {
                HttpClient.getInstance()
                        .post(Constants.getURL(Constants.FUN_SMS), params, new IHttpClientListener() {

                            public void onFail() {
                                // Transport failure: the caller is told through renew and a fixed
                                // tip is shown.
                                context.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (listener != null) {
                                            listener.renew();
                                        }
                                        ResourceUtils.showTip(context, "R.string.x_send_smscode_fail");
                                    }
                                });
                            }

                            public void onSuccess(String content) {
                                try {
                                    JSONObject json = new JSONObject(content);
                                    // Any code other than 200 counts as a failure, and the
                                    // server's msg is shown as the tip.
                                    if (json.getInt("code") != 200) {
                                        final String msg = json.getString("msg");
                                        context.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (listener != null) {
                                                    listener.renew();
                                                }
                                                ResourceUtils.showTip(context, msg);
                                            }
                                        });
                                    } else {
                                        context.runOnUiThread(new Runnable() {
                                            public void run() {
                                                ResourceUtils.showTip(context, "R.string.x_get_smscode_suc");
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    // A malformed response is only logged, and neither renew nor a
                                    // tip follows.
                                    Log.e(e);
                                }
                            }
                        });
            }
        });
    }

    public void setCan_touch(boolean can_touch) {
        this.can_touch = can_touch;
    }

    public void setPayListener(ISDKPayListener listener) {
        this.payListener = listener;
    }

    /**
     * Needs both a stored activity and a logged-in user, and starts the heartbeat along with the
     * view.
     */
    @SuppressLint("NewApi")
    public void showFloatView() {
        if (context == null) {
            Log.e("XSDK", "showFloatView failed. context is null");
            return;
        }
        if (DataManager.getInstance().getCurrLoginedUser() == null) {
            Log.w("XSDK", "floatview will be showed after login");
            return;
        }
        Log.d("XSDK", "now to show float view...");
        startFloatViewService(context);
        startHeartTimer();
    }

    /**
     * Exceptions from the float window are printed and swallowed so login callbacks carry on.
     */
    private void startFloatViewService(Activity context) {
        try {
            FloatWindowService.getInstance().showFloatView(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also stops the heartbeat, so logout, switchAccount and destroy all end it.
     */
    public void hideFloatView() {
        FloatWindowService.getInstance().hideFloatView();
        stopTimer();
    }

    /**
     * Any earlier dialog is dismissed and replaced so only one is tracked; the flag picks the
     * masked style, not whether the dialog can be cancelled.
     */
    public void showProgress(Context context, boolean canceled) {
        if (progressDialog != null) {
            hideProgress();
            progressDialog = null;
        }
        if (canceled) {
            // 半透明
            progressDialog = new SimpleProgressDialog(context,
                    ResourceUtils.getResourceID(context, "R.style.x_dialog_with_mask"));
        } else {
            progressDialog = new SimpleProgressDialog(context);
        }
        progressDialog.show();
    }

    /**
     * Dismiss errors, for example from a window already gone, are swallowed, and the reference is
     * kept until the next showProgress replaces it.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does the same as logout, with an extra log line before telling the game.
     */
    public void switchAccount() {
        autoLogin = false;
        DataManager.getInstance().setCurrLoginedUser(null);
        hideFloatView();
        if (null != logoutListener) {
            Log.e("XSDK", "MenuSwitch");
            logoutListener.onLogout();
        }
    }

    /**
     * Called by reqSmsCode on its network and server failure paths, never on success.
     */
    public interface SmsListener {

        void renew();
    }

    /**
     * Builds a device description with "unknow" fallbacks, signs it with the app key and posts it
     * on a background thread, logging only the result.
     */
    private void uploadinfo() {
        ByteArrayEntity paramEntity = null;
        try {
            JSONObject data = new JSONObject();
            JSONObject jobi = new JSONObject();
            data.put("deviceId", GUtils.getDeviceID(context));
            data.put("channelId", "xsdk");
            data.put("subChannelId", getInstance().getSubChannelID(context));
            // Each helper below is called twice, once for the null test and once for the value.
            data.put("deviceType", Build.MODEL == null ? "unknow" : Build.MODEL);
            data.put("deviceOS", "Android");
            data.put("deviceDpi", GUtils.getScreenDpi(context) == null ? "unknow" : GUtils.getScreenDpi(context));
            data.put("network", GUtils.getNetWorkType(context) == null ? "unknow" : GUtils.getNetWorkType(context));
            data.put("operator", GUtils.getOperator(context) == null ? "unknow" : GUtils.getOperator(context));
            data.put("mac", GUtils.getMacAddress(context) == null ? "unknow" : GUtils.getMacAddress(context));
            data.put("area", "unknow");
            data.put("ip", GUtils.getIPAddress(context) == null ? "unknow" : GUtils.getIPAddress(context));
            data.put("mcc", context.getResources().getConfiguration().locale.getCountry() == null ? "unknow" : context
                    .getResources().getConfiguration().locale.getCountry());
            jobi.put("data", data);
            long ts = System.currentTimeMillis();
            jobi.put("ts", ts);
            String appkey = getInstance().getSdkConfig().getGameCfg().getAppKey();
            // sign = md5("ts+data+appkey")
            jobi.put("sign", EncryptUtils.md5(ts + "+" + data.toString() + "+" + appkey));
            // Sent as raw bytes with an explicit content type; on Android, getBytes uses the UTF-8
            // default charset.
            paramEntity = new ByteArrayEntity(jobi.toString().getBytes(), "text/xml; charset=UTF-8");
        } catch (Exception e1) {
            // On any failure the entity stays null and the post below still runs with it.
            Log.e("XSDK", "jsonerror");
        }
        // A final copy is needed so the anonymous Runnable can capture it.
        final ByteArrayEntity finalEntity = paramEntity;
        GUtils.runInThread(new Runnable() {
            public void run() {
                HttpClient.getInstance().post("http://stats.example/deivce", finalEntity, new IHttpClientListener() {

                    public void onFail() {
                        Log.e("XSDKUpload", "fail");
                    }

                    public void onSuccess(String content) {
                        Log.e("XSDKUpload", "success");
                    }
                });
            }
        });
    }
}
