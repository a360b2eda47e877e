/*
 * Lazily created singleton facade that the app calls for every SDK action. Login, pay, role
 * submission, exit, logout and destroy are forwarded to the SdkManager singleton, and permission
 * results go to GlobalRequestFactory. pause and resume hide and show the same float view as
 * hideFloatWindow and showFloatWindow. The demo calls onApplicationCreate from its Application
 * class and init from the activity's onCreate, before it calls any login or pay.
 */
package com.xxx.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.data.PayOrder;
import com.xxx.sdk.listener.ILogoutListener;
import com.xxx.sdk.listener.ISDKExitListener;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.listener.ISDKPayListener;
import com.xxx.sdk.service.SdkManager;
import com.xxx.sdk.utils.GlobalRequestFactory;

public class XPlatform {

    private static XPlatform instance = null;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static XPlatform getInstance() {
        if (null == instance) {
            instance = new XPlatform();
        }
        return instance;
    }

    public void showFloatWindow(){
        SdkManager.getInstance().showFloatView();
    }

    public void hideFloatWindow(){
        SdkManager.getInstance().hideFloatView();
    }

    /**
     * sdk初始化
     * @param context
     * @param cfg
     * @param listener
     * @param logoutListener
     */
    public void init(Activity context, XConfig cfg, ISDKListener listener, ILogoutListener logoutListener) {
        SdkManager.getInstance().init(context, cfg, listener, logoutListener);
    }

    /**
     * sdk登录
     * @param listener
     */
    public void login(ISDKLoginListener listener) {
        SdkManager.getInstance().login(listener);
    }



    /**
     * 登出
     */
    public void logout() {
        SdkManager.getInstance().logout();
    }

    /**
     * 设置玩家信息
     *
     * @param context
     * @param data
     * @param listener
     */
    public void submitGameData(Activity context, GameUserData data, ISDKListener listener) {
        SdkManager.getInstance().submitGameData(context, data, listener);
    }

    /**
     * 支付接口
     * @param context
     * @param order
     * @param listener
     */
    public void pay(Activity context, PayOrder order, ISDKPayListener listener) {
        SdkManager.getInstance().pay(context, order, listener);
    }

    /**
     * 退出
     *
     * @param listener
     */
    public void exit(Activity context, ISDKExitListener listener) {
        SdkManager.getInstance().exit(context, listener);
    }

    public void onApplicationCreate(Application application) {
        // On API 24 and above, this installs a VM policy with no checks enabled, replacing any
        // earlier one. An exception is only printed, so the manager still receives the
        // application.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkManager.getInstance().onApplicationCreate(application);
    }

    public void onApplicationTerminate() {
        SdkManager.getInstance().onApplicationTerminate();
    }

    public void destroy() {
        Log.i("XSDK", "destroy");
        SdkManager.getInstance().destroy();
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results bypass SdkManager and go straight to the request factory, which
        // receives the activity, code, permissions and grant results unchanged.
        GlobalRequestFactory.getInstance().onRequestPermissionsResult(context, requestCode, permissions, grantResults);
    }


    public void pause() {
        Log.i("XSDK", "pause");
        // Hiding on pause and showing on resume keeps the float view tied to whether the calling
        // activity is in the foreground.
        SdkManager.getInstance().hideFloatView();
    }

    public void resume() {
        Log.i("XSDK", "resume");
        SdkManager.getInstance().showFloatView();
    }
}
