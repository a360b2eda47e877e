/*
 * Stand-in for WeChat open SDK's factory and, behind it, the WeChat app that pays. The payment
 * platform is a billing service that is not rebuilt here. sendReq answers later on the main thread
 * (as the real app does after the user leaves it) through the handler set on the API object. With
 * nobody paying, the answer is ERR_USER_CANCEL; a test's own call to setNextErrCode decides the next.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    private static Integer nextErrCode;

    /**
     * Test hook (not in the real SDK): errCode of the next answer (0 paid, -1 failed, -2 cancelled).
     * Later answers are -2 again.
     */
    public static synchronized void setNextErrCode(int errCode) {
        nextErrCode = errCode;
    }

    private static synchronized int takeErrCode() {
        int code = nextErrCode == null ? BaseResp.ErrCode.ERR_USER_CANCEL : nextErrCode;
        nextErrCode = null;
        return code;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInAPI();
    }

    private static class StandInAPI implements IWXAPI {
        private IWXAPIEventHandler handler;

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public void setEventHandler(IWXAPIEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public boolean sendReq(PayReq req) {
            // Only prepayId is checked here. The real sendReq also rejects a PayReq whose other
            // fields fail its argument check.
            if (req == null || TextUtils.isEmpty(req.prepayId)) {
                return false;
            }
            final BaseResp resp = new BaseResp();
            resp.errCode = takeErrCode();
            final IWXAPIEventHandler h = handler;
            if (h != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        h.onResp(resp);
                    }
                });
            }
            return true;
        }
    }
}
