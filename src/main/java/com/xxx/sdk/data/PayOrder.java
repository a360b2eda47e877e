/*
 * Order data a game fills through setters, together with its JSON form. toJSON writes all twelve
 * fields under their own names, and readJSON, used by subclasses, reads the same names back. A
 * round trip therefore keeps every value, and a null string stays null.
 */
package com.xxx.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏下单时传入的订单数据。price 以分为单位；toJSON 把它交给支付界面（见 PluginPayOrder.fromJSON）。
 */
public class PayOrder {

    /**
     * Whole cents with no fractional part, so a price of 6.00 is stored as 600.
     */
    private int price;              //价格，单位：分
    private String productID;       //商品ID
    private String productName;     //商品名称
    private String productDesc;     //商品描述
    private String extra;           //透传参数，支付结果通知时原样返回
    private String payNotifyUrl;    //支付结果通知地址
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String vip;

    /**
     * 未设置（null）的字段不会出现在 JSON 中。
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // price is a primitive, so it is always written, even when it is 0.
        json.put("price", price);
        json.put("productID", productID);
        json.put("productName", productName);
        json.put("productDesc", productDesc);
        json.put("extra", extra);
        json.put("payNotifyUrl", payNotifyUrl);
        json.put("roleID", roleID);
        json.put("roleName", roleName);
        json.put("roleLevel", roleLevel);
        json.put("serverID", serverID);
        json.put("serverName", serverName);
        json.put("vip", vip);
        return json;
    }

    /**
     * 读取 toJSON 写下的字段，缺少的字段保持 null。
     */
    protected void readJSON(JSONObject json) {
        // Overwrites every field rather than merging, so keys absent from the JSON reset strings
        // to null and price to 0. A price that cannot be read as a number also becomes 0.
        price = json.optInt("price");
        productID = optString(json, "productID");
        productName = optString(json, "productName");
        productDesc = optString(json, "productDesc");
        extra = optString(json, "extra");
        payNotifyUrl = optString(json, "payNotifyUrl");
        roleID = optString(json, "roleID");
        roleName = optString(json, "roleName");
        roleLevel = optString(json, "roleLevel");
        serverID = optString(json, "serverID");
        serverName = optString(json, "serverName");
        vip = optString(json, "vip");
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either one gives
     * null, where a plain json.optString would give an empty string for a missing key. Example:
     * {"extra":null} and {} both leave extra null, while {"extra":""} keeps the empty string. It
     * is protected and static so that PluginPayOrder reads its own fields the same way.
     */
    protected static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
