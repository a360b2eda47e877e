/*
 * Stand-in for WeChat open SDK's response (as WeChat Pay answers a PayReq). The payment platform is
 * a billing service that is not rebuilt here.
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
}
