/*
 * Starts payment for an order by one of three routes. When SdkManager's pay mode is 1, the order
 * is signed and posted to the server, and the returned redirect URL opens in PayWebviewActivity.
 * For any other mode, the SDK's own PayActivity starts with the order and config as JSON extras.
 * payInternal instead drives a separate plugin APK: it copies the APK from assets into the app's
 * files dir, tracks the copied flag and version in StoreUtils, asks the user to install, and
 * resumes the payment when payPluginInstalledCallback fires the stored listener. Every route
 * reports failure through SdkManager.payFailCallback with PAY_FAILED.
 */
package com.xxx.sdk.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.constants.StateCode.PayStateCode;
import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.constants.ServerStateCode;
import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.utils.ApkHelper;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.core.utils.StoreUtils;
import com.xxx.sdk.data.PayOrder;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.IConfirmListener;
import com.xxx.sdk.listener.IPayPluginInstalledListener;
import com.xxx.sdk.plugin.activities.PayActivity;
import com.xxx.sdk.plugin.activities.PayWebviewActivity;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;
import com.xxx.sdk.widgets.ConfirmDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayPlugin {
    private static PayPlugin instance;
    /**
     * StoreUtils key holding the plugin version code last copied; payInternal compares it with the
     * config version to decide whether to recopy and reinstall.
     */
    private static final String SKEY_PAY_PLUGIN_VC = "x_pp_version";
    /**
     * StoreUtils flag set only after a successful copy; isPluginAlreadyCopied clears it again when
     * the APK file is gone.
     */
    private static final String SKEY_PAY_PLUGIN_CP = "x_pp_copied";
    private PayOrder payOrder;
    private Activity context;
    private PayPlatformType payType;
    private int paySource;

    /**
     * Armed when the user confirms the install dialog, fired once by payPluginInstalledCallback,
     * then cleared.
     */
    private IPayPluginInstalledListener payInstallListener;
    /**
     * Sent as the "payType" bundle extra to both pay activities. It is separate from the "payType"
     * key inside payData, which holds the enum ordinal.
     */
    public static String payTypes="[1,3]";

    /**
     * Lazily creates one shared instance; the pending install listener lives on it, so the install
     * callback reaches the same object that armed it.
     */
    public static PayPlugin getInstance() {
        if (instance == null) {
            instance = new PayPlugin();
        }
        return instance;
    }

    private PayPlugin() {

    }

    /**
     * Forwards to payTwo, so the result is always true; real outcomes arrive later through
     * SdkManager callbacks.
     */
    public boolean pay(Activity context, PayOrder data, int payMode, PayPlatformType type) {
        return payTwo(context, data, payMode, type);
    }

    /**
     * The route depends only on SdkManager.getPayMode(): a value of 1 requests an H5 order from
     * the server, and any other value opens PayActivity with the given type.
     */
    public boolean payTwo(Activity context, PayOrder data, int payMode, PayPlatformType type) {

        if (SdkManager.getInstance().getPayMode() == 1) {
            reqH5OrderInfo(context, data);
        } else {
            startPayActivityTwo(context, data, type);
        }
        return true;
    }

    /**
     * Plugin route. It returns true once the plugin activity has been launched or the install
     * prompt set up, not when payment succeeds. It returns false after reporting a failed copy or
     * an exception.
     */
    public boolean payInternal(final Activity context, final PayOrder data, final int paySource,
                               final PayPlatformType payType) {
        try {
            // apkFile is the full APK path; apkPath is only the private files directory it is
            // copied into.
            final String apkFile = getPluginTempApk(context);
            final String apkPath = getPluginTempPath(context);

            final int vCode = SdkManager.getInstance().getSdkConfig().getPayPluginVersion();
            // A stored default of 0 means the first run counts as older than any positive
            // configured version.
            final int lCode = StoreUtils.getInt(context, SKEY_PAY_PLUGIN_VC, 0);
            // This asset copy runs on every call, before the copied check. Its Uri is what
            // installPlugin hands the installer on API 24 and up.
            Uri uri = ApkHelper.copyAssetsFile(context, Constants.PAY_PLUGIN_APKNAME, apkPath);
            // Recopy when no good copy is on disk or the config is newer; for example, config 3
            // against stored 2 recopies.
            if (!isPluginAlreadyCopied(context, apkFile) || vCode > lCode) {
                if (ApkHelper.copyApkFromAssets(context, Constants.PAY_PLUGIN_APKNAME, apkPath)) {
                    // Flag and version are stored only after a successful copy, so a failed copy
                    // is retried on the next call.
                    StoreUtils.putBoolean(context, SKEY_PAY_PLUGIN_CP, true);
                    StoreUtils.putInt(context, SKEY_PAY_PLUGIN_VC, vCode);
                } else {
                    // 解包编译的支付插件失败
                    Log.e("XSDK", "copy pay plugin apk failed.");
                    SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "copy pay plugin apk failed.");
                    return false;
                }
            }
            Log.d("XSDK", "curr pay plugin version code:" + vCode);
            Log.d("XSDK", "last pay plugin version code:" + lCode);
            if (vCode > lCode || !ApkHelper.isApkInstalled(context, Constants.PAY_PLUGIN_PNAME)) {
                ConfirmDialog cf = new ConfirmDialog(context, ResourceUtils.getString(context,
                        "R.string.x_plugin_install"));
                cf.setListener(new IConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The listener captures this call's arguments. Payment resumes only when
                        // payPluginInstalledCallback is invoked, not from the installer's result.
                        payInstallListener = new IPayPluginInstalledListener() {
                            @Override
                            public void onInstalled() {
                                startPayActivity(context, data, paySource, payType);
                            }
                        };
                        installPlugin(context, apkFile, uri);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("XSDK", "pay plugin install canceled.");
                        SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "pay plugin install canceled.");
                    }
                });
            } else {
                startPayActivity(context, data, paySource, payType);
            }
            return true;
        } catch (Exception e) {
            SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "payInternal failed");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Launches the plugin package's activity through an explicit ComponentName; web-sourced
     * payments pick the plugin's web activity instead.
     */
    private void startPayActivity(Activity context, PayOrder data, int paySource, PayPlatformType payType) {
        // The user is read outside the try block; if it is null, the first user.getId() inside the
        // try throws and is reported as a failure.
        SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        try {
            String payActivity = Constants.PAY_PLUGIN_ACTIVITY;
            if (paySource == Constants.PAY_SOURCE_WEB) {
                payActivity = Constants.PAY_PLUGIN_WEBACTIVITY;
            }

            ComponentName cn = new ComponentName(Constants.PAY_PLUGIN_PNAME, payActivity);
            Intent intent = new Intent();
            Bundle b = new Bundle();

            // payData is the order JSON plus session fields. payType is sent as the enum ordinal,
            // its declaration position, so reordering the enum changes the value sent.
            JSONObject json = data.toJSON();
            json.put("uid", user.getId());
            json.put("token", user.getToken());
            json.put("leftCoin", DataManager.getInstance().getCoinNum());
            json.put("payType", payType.ordinal());
            json.put("subChannelID", SdkManager.getInstance().getSubChannelID(context));
            b.putString("payData", json.toString());

            // The pay config JSON gets the order endpoint added, so the receiving activity can
            // create the order itself.
            JSONObject cjson = SdkManager.getInstance().getSdkConfig().toPayJSON();
            cjson.put("orderUrl", Constants.getURL(Constants.FUC_GET_ORDER));
            b.putString("sdkConfig", cjson.toString());
            b.putString("payType", payTypes);
            intent.putExtras(b);
            intent.setComponent(cn);
            // If the plugin package lacks this activity, startActivity throws; the catch reports
            // that as a pay failure.
            context.startActivity(intent);
        } catch (Exception e) {
            SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "startPayActivity failed");
            e.printStackTrace();
        }
    }

    /**
     * Builds the same payData, sdkConfig and payType extras as startPayActivity, but targets the
     * SDK's own PayActivity class, so no plugin install is involved.
     */
    private void startPayActivityTwo(Activity context, PayOrder data, PayPlatformType payType) {
        SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        try {
            Intent intent = new Intent(context, PayActivity.class);
            Bundle b = new Bundle();

            JSONObject json = data.toJSON();
            json.put("uid", user.getId());
            json.put("token", user.getToken());
            json.put("leftCoin", DataManager.getInstance().getCoinNum());
            json.put("payType", payType.ordinal());
            json.put("subChannelID", SdkManager.getInstance().getSubChannelID(context));
            b.putString("payData", json.toString());

            JSONObject cjson = SdkManager.getInstance().getSdkConfig().toPayJSON();
            cjson.put("orderUrl", Constants.getURL(Constants.FUC_GET_ORDER));
            b.putString("sdkConfig", cjson.toString());
            b.putString("payType", payTypes);
            intent.putExtras(b);
            context.startActivity(intent);
        } catch (Exception e) {
            SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "startPayActivity failed");
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when the flag is set and the file exists. A set flag with a missing file
     * resets the flag so the stored state matches the disk.
     */
    private boolean isPluginAlreadyCopied(Context context, String tempApk) {
        boolean copied = StoreUtils.getBoolean(context, SKEY_PAY_PLUGIN_CP, false);
        if (!copied) {
            return false;
        }
        File f = new File(tempApk);
        if (!f.exists()) {
            StoreUtils.putBoolean(context, SKEY_PAY_PLUGIN_CP, false);
            return false;
        }
        return true;
    }

    /**
     * Opens the system package installer with ACTION_VIEW and the APK MIME type. NEW_TASK allows a
     * non-activity Context to start it.
     */
    private void installPlugin(Context context, String apkFile, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(apkFile);
        // The existence check only logs; the install intent is sent either way.
        if (file.exists()) {
            Log.e("XSDK", "file 存在");
        } else {
            Log.e("XSDK", "file 不存在");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("XSDK", uri.getPath());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            file.setReadable(true, false);
            intent.setDataAndType(Uri.parse("file://" + apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    private String getPluginTempApk(Context context) {
        // The APK path is the files directory, "/", and the plugin APK name.
        return getPluginTempPath(context) + "/" + Constants.PAY_PLUGIN_APKNAME;
    }

    // the app's own files folder, which no other app can write
    private String getPluginTempPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Fires the pending listener at most once and clears it, so extra or unexpected calls do
     * nothing.
     */
    public void payPluginInstalledCallback() {
        if (this.payInstallListener != null) {
            this.payInstallListener.onInstalled();
        }
        this.payInstallListener = null;
    }

    //H5获取订单信息
    private void reqH5OrderInfo(Activity mcontext, PayOrder params) {
        // appKey is used only to compute the signature and is never put into the request.
        final String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        final String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
        // This route sends a fixed payType of 6, unlike the enum ordinal used by the activity
        // routes.
        final int type = 6;
        SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        // LinkedHashMap keeps insertion order, so md5Sign sees the parameters in exactly this
        // order.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("uid", user.getId());
        data.put("payType", "" + type);
        data.put("orderType", "1");
        data.put("price", params.getPrice() + "");
        data.put("gameAppId", appID);
        data.put("productID", params.getProductID());
        data.put("productName", params.getProductName());
        data.put("productDesc", params.getProductDesc());
        data.put("roleID", params.getRoleID());
        data.put("roleName", params.getRoleName());
        data.put("roleLevel", params.getRoleLevel());
        data.put("serverID", params.getServerID());
        data.put("serverName", params.getServerName());
        data.put("vip", params.getVip());
        data.put("extra", params.getExtra());
        data.put("accessToken", user.getToken());
        data.put("time", System.currentTimeMillis() + "");
        data.put("notifyUrl", params.getPayNotifyUrl());
        // subChannelID is fixed at "0" here, while the activity routes ask SdkManager for it.
        data.put("subChannelID", "0");
        // The signature covers every field above; "sign" is added afterwards, so it is not part of
        // its own input.
        String sign = GUtils.md5Sign(data, appKey);
        data.put("sign", sign);


        String url = Constants.getURL(Constants.FUC_GET_ORDER);
        Log.d("XSDK", "order url:" + url);
        // The post completes asynchronously, and all outcomes are reported from the listener
        // below.
        HttpClient.getInstance().post(url, data, new IHttpClientListener() {
            @Override
            public void onSuccess(String content) {
                Log.d("XSDK", "get order result:" + content);
                try {
                    JSONObject jobi = new JSONObject(content);
                    // A missing or non-int code makes getInt throw, which lands in the catch as
                    // "pay json err".
                    int code = jobi.getInt("code");
                    if (code == ServerStateCode.SUCCESS) {
                        String redirectUrl = jobi.optString("redirectUrl");
                        String orderId = jobi.optString("orderId");
                        // A missing redirectUrl gives "" from optString and fails this check. The
                        // failure message then shows "failed", or the bad value when one was
                        // present.
                        if (redirectUrl.contains("http")) {
                            Intent intent = new Intent(mcontext, PayWebviewActivity.class);
                            // CLEAR_TOP brings back an existing PayWebviewActivity and clears
                            // activities above it instead of stacking another copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("title", "支付");
                            intent.putExtra("url", redirectUrl);
                            intent.putExtra("orderId", orderId);
                            mcontext.startActivity(intent);
                        } else {
                            SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "支付地址错误=" + jobi.optString("redirectUrl", "failed"));
                        }
                    } else {
                        // A non-success server code fails with the server's reason, or "failed"
                        // when none is given.
                        SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "pay failed =" + jobi.optString("reason", "failed"));
                    }
                } catch (Exception e) {
                    // Parse errors and launch exceptions both end as one generic failure callback.
                    Log.e("XSDK", e.getMessage());
                    SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "pay json err");
                }
            }

            @Override
            public void onFail() {
                // A transport failure reports the same PAY_FAILED code, with its own message.
                Log.e("XSDK", "get order failed.");
                SdkManager.getInstance().payFailCallback(PayStateCode.PAY_FAILED, "get order failed.");
            }
        });
    }
}
