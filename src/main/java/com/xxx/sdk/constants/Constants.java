/*
 * Holds the server path suffixes, storage keys and payment plugin names used across the SDK.
 * getURL and isSandbox read the live SdkConfig from SdkManager on every call, so they only work
 * once SdkManager holds a config.
 */
package com.xxx.sdk.constants;

import com.xxx.sdk.service.SdkManager;

public class Constants {


    /* 初始化上传地址 */
    public static final String UPLOAD_INIT = "http://dc.sample-sdk.example/deivce";

    /* 初始化 */
    public static final String FUC_INIT = "/user/init";

    /* 注册 */
    public final static String FUC_REGISTER = "/user/register";

    /* 一键注册 */
    public final static String FUC_REGISTERONEKEY = "/user/registeronekey";

    /* 登陆 */
    public final static String FUC_LOGIN = "/user/login";

    /* 自动登陆 */
    public final static String FUC_LOGIN_TOKEN = "/user/tokenLogin";

    /* 心跳 */
    public final static String FUC_HEART = "/user/hb";

    /* 支付类型 */
    public final static String PAY_TYPE = "/order/payment";

    /* 订单状态查询 */
    public final static String PAY_STATUS = "/order/status";

    /* 用户中心 */
    public final static String FUC_USER_CENTER = "/m_usercenter.html";

    /* 实名认证 */
    public final static String FUC_REALNAME_AUTH = "/user/real";
    public final static String FUN_VERIFY = "/user/check";

    /* 礼包中心 */
    public final static String FUC_GIFT_CENTER = "/m_gift.html";

    /* 绑定手机 */
    public final static String FUN_BINDPHONE = "/user/bind";

    /* 短信验证码 */
    public final static String FUN_SMS = "/user/sms/code/send";

    /* 忘记密码 */
    public final static String FUN_FORGET_PWD = "/user/forget";

    /* 创建支付订单 */
    public final static String FUC_GET_ORDER = "/order/create";

    /* 游戏数据提交 */
    public static final String FUC_SUBMIT = "/user/submit";

    /**
     * Joins the configured base URL and the suffix with no separator, so every suffix starts with
     * "/"; a base URL of "B" plus FUC_LOGIN gives "B/user/login". A null base URL yields
     * "null/user/login".
     */
    public static String getURL(String fuc){
        return SdkManager.getInstance().getSdkConfig().getBaseUrl() + fuc;
    }


    /**
     * Shared log tag; ApkHelper and SdkConfig log under it.
     */
    public static final String TAG = "XSDK";

    /* 本地KEY */
    public static final String SKEY_USER = "plocal_users";



    /* 是否使用沙盒 */
    public static boolean isSandbox(){
        // Reads the flag on each call rather than caching it, so it always matches the current
        // SdkConfig.
        return SdkManager.getInstance().getSdkConfig().isSandbox();
    }


    public static final String PAY_PLUGIN_PNAME = "com.ultraunited.xialan.xsdk";
    public static final String PAY_PLUGIN_ACTIVITY = "com.xxx.sdk.plugin.activities.PayActivity";
    public static final String PAY_PLUGIN_WEBACTIVITY = "com.xxx.sdk.plugin.activities.PayForWebActivity";
    public static final String PAY_PLUGIN_APKNAME = "XSDKPayPlugin.apk";
    /**
     * ApkHelper.installApk appends this to the external storage root, or to "/mnt/sdcard" when
     * storage is not mounted.
     */
    public static final String PAY_PLUGIN_INSTALL_PATH = "/paytend_wx/pay_apk";

    /**
     * Payment source codes: 1 for an in-app payment and 2 for a web payment.
     */
    public static final int PAY_SOURCE_APP = 1;
    public static final int PAY_SOURCE_WEB = 2;

}
