/*
 * Server result codes: success is an int, while the registration conflict codes are strings and
 * must be compared as strings.
 */
package com.xxx.sdk.constants;

/**
 * 服务器返回错误码
 */
public class ServerStateCode {
    public final static int SUCCESS = 0; 		//成功
    public final static String REGISTER_USER = "1";		//用户已注册
    public final static String REGISTER_PHONE = "2"; 	//手机已注册
}
