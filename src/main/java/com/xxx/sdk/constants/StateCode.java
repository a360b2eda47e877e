/*
 * Groups client-side status codes by operation in nested classes, one class per flow: init,
 * submit, login, register, pay and real-name auth. Numbering restarts at 1 in each group, so the
 * same number means different things in different groups. A code is only meaningful together with
 * the callback or flow that reported it.
 */
package com.xxx.sdk.constants;

/**
 * 状态码
 */
public class StateCode {

    /** 初始化错误码 */
    public final class InitStateCode {
        /**
         * Values 1 to 4 here overlap with the values in every other group.
         */
        public static final int PARAMLOSS_ERROR = 0x01; 	//缺少必要参数
        public static final int NOTFOUND_IO_EXP = 0x02; 	//发生IO异常 资源文件错误
        public static final int INIT_EXCEPTION = 0x03; 	    //未知异常
        public static final int INIT_FAILED = 0x04; 		//服务器返回失败
    }

    /** 提交游戏数据状态码 */
    public final class SubmitStateCode {
        public static final int SUBMIT_SUCCESS = 0x01; 	//提交成功
        public static final int SUBMIT_FAILED = 0x02; 	//提交失败
    }

    /** 登陆错误码 */
    public final class LoginStateCode {
        public static final int SDK_INIT_FAIL = 0x01; 		//SDK 初始化失败
        public static final int LOGIN_EXCEPTION = 0x02; 	//登录发生异常
        public static final int LOGIN_FAILED = 0x03; 		//登录服务器返回失败
        /**
         * Login can fail separately for a user whose real-name state blocks login, distinct from a
         * plain server failure (3).
         */
        public static final int LOGIN_FAILED_NOT_REALNAME = 0x04; 		//实名用户，登录失败
    }

    /** 注册错误码 */
    public final class RegisterStateCode {
        public static final int REGISTER_FAILED = 0x01; 	//注册服务器返回失败
        public static final int REGISTER_EXCEPTION = 0x02; //注册发生异常
    }

    /** 支付错误码 */
    public final class PayStateCode {
        public static final int PAY_FAILED = 0x01; 	//支付服务器返回失败
        /**
         * A user cancel (2) is kept apart from a server failure (1) and from an unknown result
         * (3).
         */
        public static final int PAY_CANCEL = 0x02; //用户取消支付
        public static final int PAY_UNKNOWN = 0x03; //未知状态
    }

    /** 实名认证错误码 */
    public final class AuthStateCode {
        /**
         * Only codes 2 and 4 are defined for auth; 1 and 3 are unused.
         */
        public static final int AUTH_EXCEPTION = 0x02; 		//实名认证发生异常
        public static final int AUTH_FAILED = 0x04; 		//实名认证失败
    }
}
