/*
 * Order received by the payment screen. fromJSON fills the inherited order fields through
 * readJSON, then reads five extra fields from the same object.
 */
package com.xxx.sdk.plugin.data;

import android.util.Log;

import com.xxx.sdk.data.PayOrder;

import org.json.JSONObject;

/**
 * 支付界面收到的订单：PayOrder.toJSON() 的字段加上 PayPlugin 放入的
 * uid、token、leftCoin、payType（PayPlatformType 的序号）和 subChannelID。
 */
public class PluginPayOrder extends PayOrder {

    private String uid;
    private String token;
    private int leftCoin;       //剩余应用币
    private int payType;        //PayPlatformType.ordinal()
    private int subChannelID;

    /**
     * 解析 Intent 中 "payData" 的 JSON；解析失败时返回 null。
     */
    public PluginPayOrder fromJSON(String jstr) {
        // Fills and returns this same instance rather than a new one. Any exception while parsing
        // is caught, and the method then returns null.
        try {
            JSONObject json = new JSONObject(jstr);
            readJSON(json);
            this.uid = optString(json, "uid");
            this.token = optString(json, "token");
            // Missing numbers read as 0, so a missing payType looks the same as ordinal 0.
            this.leftCoin = json.optInt("leftCoin");
            this.payType = json.optInt("payType");
            this.subChannelID = json.optInt("subChannelID");
            return this;
        } catch (Exception e) {
            Log.e("XSDK", "parse pay data failed:" + jstr);
            e.printStackTrace();
            return null;
        }
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public int getLeftCoin() {
        return leftCoin;
    }

    public void setLeftCoin(int leftCoin) {
        this.leftCoin = leftCoin;
    }

    public int getPayType() {
        return payType;
    }

    public int getSubChannelID() {
        return subChannelID;
    }
}
