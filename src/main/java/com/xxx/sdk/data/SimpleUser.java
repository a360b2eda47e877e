/*
 * Holds one saved account. The id, type name, name, password and token are fixed at construction,
 * and only the selected flag can change afterwards. toJSON and fromJSON are the pair used for
 * storage, but the round trip is not exact: put leaves a null field out, and fromJSON's optString
 * then returns an empty string for it.
 */
package com.xxx.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个登录过的账号: 服务器给的 id / token, 账号名, 密码, 账号类型名, 以及是否是账号列表里当前选中的那个.
 * 存储时以 JSON_KEY 里的字段名转成 JSON.
 */
public class SimpleUser {
    private String id;
    private String typeName;
    private String username;
    private String password;
    private String token;
    private boolean currSelected;

    /**
     * The constructor leaves currSelected false, and callers set it afterwards.
     */
    public SimpleUser(String id, String typeName, String username, String password, String token) {
        this.id = id;
        this.typeName = typeName;
        this.username = username;
        this.password = password;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public boolean isCurrSelected() {
        return currSelected;
    }

    public void setCurrSelected(boolean currSelected) {
        this.currSelected = currSelected;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY.ID, id);
        json.put(JSON_KEY.TYPE_NAME, typeName);
        json.put(JSON_KEY.USER_NAME, username);
        json.put(JSON_KEY.PWD_NAME, password);
        json.put(JSON_KEY.TOKEN, token);
        json.put(JSON_KEY.CUR_SELECTED, currSelected);
        return json;
    }

    public static SimpleUser fromJSON(JSONObject json) {
        SimpleUser user = new SimpleUser(json.optString(JSON_KEY.ID), json.optString(JSON_KEY.TYPE_NAME),
                json.optString(JSON_KEY.USER_NAME), json.optString(JSON_KEY.PWD_NAME), json.optString(JSON_KEY.TOKEN));
        // A missing or non-boolean flag reads as false, so an entry stored without it is never the
        // selected one.
        user.setCurrSelected(json.optBoolean(JSON_KEY.CUR_SELECTED, false));
        return user;
    }
}
