/*
 * Package-private field-name constants for JSON objects that the data package reads and writes.
 */
package com.xxx.sdk.data;

/**
 * JSON字段
 */
class JSON_KEY {
    static final String ID = "id";
    static final String USER_NAME = "username";
    static final String PWD_NAME = "password";
    static final String TYPE_NAME = "typeName";
    static final String CUR_SELECTED = "currSelected";
    static final String TOKEN = "token";
    static final String COIN_NUM = "coinNum";
}
