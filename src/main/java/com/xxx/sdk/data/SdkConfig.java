/*
 * SDK configuration built in two stages. The constructor reads local properties: the sandbox flag,
 * the base URL for that mode and the pay plugin version. It also keeps the game config.
 * fromServerJson then fills in the server-provided values: contact details, SMS keys, WeChat keys,
 * test-mode flags and exit page URLs. initFail reports whether any required value is still
 * missing, and toPayJSON packages the payment-related values into one object. Constants.getURL and
 * Constants.isSandbox read their values from this object.
 */
package com.xxx.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.xxx.sdk.XConfig;
import com.xxx.sdk.constants.Constants;

import java.util.Properties;

import org.json.JSONObject;

public class SdkConfig {
    private int payPluginVersion = 0;
    private boolean sandbox = false;
    private String   baseUrl;
    private String   qq;
    private String   smsKey;
    private String   smsSecret;
    private String   weixinAppID;
    private String   weixinParterID;
    private String   weixinApiKey;
    private boolean  alipayTestMode;
    private boolean  unionTestMode;
    private String   findpwdCfg;

    private String   exitImgUrl;
    private String   exitUrl;

    private XConfig  gameCfg;

    public SdkConfig(XConfig gameCfg, Properties properties) {
        String sandboxStr = properties.getProperty("SANDBOX");
        // Sandbox mode is on only for the exact string "true"; "TRUE", any other text or a missing
        // key gives false.
        sandbox = sandboxStr != null && sandboxStr.equals("true");

        // The sandbox flag picks which property key supplies baseUrl. A missing key leaves it
        // null, which initFail reports.
        if(sandbox) {
            baseUrl = properties.getProperty("SANDBOX_BASE_URL");
        } else {
            baseUrl = properties.getProperty("BASE_URL");
        }
        this.gameCfg = gameCfg;

        // Integer.valueOf throws NumberFormatException when PAY_PLUGIN_VERSION is missing or not
        // numeric, so the constructor fails.
        payPluginVersion = Integer.valueOf(properties.getProperty("PAY_PLUGIN_VERSION"));
    }

    /**
     * A null argument is logged and leaves every field unchanged. Absent keys become "" through
     * optString and false through optBoolean. The method returns this either way so calls can be
     * chained.
     */
    public SdkConfig fromServerJson(JSONObject json) {
        if(json == null) {
            Log.e(Constants.TAG, "init params is null.");
        } else {
            String website = json.optString("website");
            String phoneNum = json.optString("phoneNum");
            qq = json.optString("qq");
            // Joins the three values with ";", so website "w", phone "123" and qq "9" give
            // "w;123;9". With all three empty it is still ";;", so this value is non-empty after
            // any non-null server JSON.
            findpwdCfg = website + ";" + phoneNum + ";" + qq;
            smsKey = json.optString("smsKey");
            smsSecret = json.optString("smsSecret");
            weixinAppID = json.optString("weixinAppID");
            weixinParterID = json.optString("weixinParterID");
            weixinApiKey = json.optString("weixinApiKey");
            alipayTestMode = json.optBoolean("alipayTestMode");
            unionTestMode = json.optBoolean("unionTestMode");

            exitImgUrl = json.optString("exitImgUrl");
            exitUrl    = json.optString("exitUrl");
        }
        return this;
    }

    public String getQQ() {
        return qq;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getFindpwdCfg() {
        return findpwdCfg;
    }

    public XConfig getGameCfg() {
        return gameCfg;
    }

    public int getPayPluginVersion() {
        return payPluginVersion;
    }

    public String getSmsKey() {
        return smsKey;
    }

    public String getSmsSecret() {
        return smsSecret;
    }

    public String getWeixinApiKey() {
        return weixinApiKey;
    }

    public String getWeixinAppID() {
        return weixinAppID;
    }

    public String getWeixinParterID() {
        return weixinParterID;
    }

    public String getExitImgUrl() {
        return exitImgUrl;
    }

    public String getExitUrl() {
        return exitUrl;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * True while any required value is null or empty; before fromServerJson the SMS and WeChat
     * fields are null, so this is true. qq, the exit URLs and the test-mode flags are not checked.
     */
    public boolean initFail() {
        return  TextUtils.isEmpty(baseUrl) || gameCfg == null || gameCfg.initFail() ||
                TextUtils.isEmpty(findpwdCfg) ||
                TextUtils.isEmpty(smsKey) ||
                TextUtils.isEmpty(smsSecret) ||
                TextUtils.isEmpty(weixinAppID) ||
                TextUtils.isEmpty(weixinParterID) ||
                TextUtils.isEmpty(weixinApiKey);
    }

    public boolean isAlipayTestMode() {
        return alipayTestMode;
    }

    public boolean isUnionTestMode() {
        return unionTestMode;
    }

    /**
     * Any exception, including one from a null gameCfg, is printed and the partly filled object is
     * returned.
     */
    public JSONObject toPayJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("appID", gameCfg.getAppId());
            json.put("appKey", gameCfg.getAppKey());
            json.put("isAliSandbox", alipayTestMode);
            json.put("isUnionTestMode", unionTestMode);
            json.put("wxAppID", weixinAppID);
            json.put("wxParterID", weixinParterID);
            json.put("wxApiKey", weixinApiKey);
            json.put("contractQQ", qq);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
