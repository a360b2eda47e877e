/*
 * Stand-in for WeChat open SDK's event handler: receives WeChat Pay's answer. The payment platform
 * is a billing service that is not rebuilt here.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}
