package com.xxx.sdk.listener;

public interface IRealAuthListener {
    public void RealSuccess(int code, String msg);

    public void RealFail(int code);
}
