/*
 * Stand-in for WeChat Pay's pay request (open SDK). The payment platform is a billing service that
 * is not rebuilt here; this holds the fields an app fills from its server's prepay answer.
 */
package com.tencent.mm.opensdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
