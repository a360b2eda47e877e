/*
 * Holds the SDK settings a payment needs, namely app credentials, sandbox and test flags, WeChat
 * keys, a contact QQ and the order URL. fromJSON fills them from a JSON string. PayManager stores
 * one instance as its shared config and reads appID, appKey and orderUrl when it builds an order
 * request.
 */
package com.xxx.sdk.plugin.data;

import org.json.JSONObject;

public class PluginSdkConfig {

    private String appID;//应用id
    private String appKey;//应用秘钥
    private boolean isAliSandbox;      //是否某付接口处于沙盒模式
    private boolean isUnionTestMode;   //是否处于银联测试模式
    private String wxAppID;            //微信支付的appid
    private String wxParterID;            //微信支付parterid
    private String wxApiKey;           //微信支付的key
    /**
     * This default survives fromJSON when the JSON lacks "contractQQ". Every other string falls
     * back to an empty string.
     */
    private String contractQQ="123456789";  //联系qq
    private String orderUrl="";        //获取订单url
    /**
     * Fills the fields in place and returns this, so a call can be chained after new. With
     * org.json, a missing key gives "" for strings and false for booleans. If the string cannot be
     * parsed, the exception is printed and swallowed, and the object comes back unchanged. On a
     * fresh instance that means null strings, false flags, the default contractQQ and an empty
     * orderUrl.
     */
    public PluginSdkConfig fromJSON(String jstr){
        try {
            JSONObject json = new JSONObject(jstr);
            this.appID=json.optString("appID");
            this.appKey=json.optString("appKey");
            this.isAliSandbox=json.optBoolean("isAliSandbox");
            this.isUnionTestMode=json.optBoolean("isUnionTestMode");
            this.wxAppID=json.optString("wxAppID");
            this.wxParterID=json.optString("wxParterID");
            this.wxApiKey=json.optString("wxApiKey");
            // The current value is passed as the fallback, so an absent key keeps the earlier
            // contractQQ instead of blanking it.
            this.contractQQ=json.optString("contractQQ", contractQQ);
            this.orderUrl=json.optString("orderUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  this;
    }
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public boolean isAliSandbox() {
        return isAliSandbox;
    }

    public void setAliSandbox(boolean aliSandbox) {
        isAliSandbox = aliSandbox;
    }

    public boolean isUnionTestMode() {
        return isUnionTestMode;
    }

    public void setUnionTestMode(boolean unionTestMode) {
        isUnionTestMode = unionTestMode;
    }

    public String getWxAppID() {
        return wxAppID;
    }

    public void setWxAppID(String wxAppID) {
        this.wxAppID = wxAppID;
    }

    public String getWxParterID() {
        return wxParterID;
    }

    public void setWxParterID(String wxParterID) {
        this.wxParterID = wxParterID;
    }

    public String getWxApiKey() {
        return wxApiKey;
    }

    public void setWxApiKey(String wxApiKey) {
        this.wxApiKey = wxApiKey;
    }

    public String getContractQQ() {
        return contractQQ;
    }

    public void setContractQQ(String contractQQ) {
        this.contractQQ = contractQQ;
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }
}
