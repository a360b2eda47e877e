/*
 * Stand-in for WeChat open SDK's API object. The payment platform is a billing service that is not
 * rebuilt here. The real app delivers the answer to the app's pay-entry activity, which hands it to
 * an IWXAPIEventHandler; here the handler is set on the API object with setEventHandler instead.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(PayReq req);

    /** Stand-in only: the handler that gets the answer to each sendReq. */
    void setEventHandler(IWXAPIEventHandler handler);
}
