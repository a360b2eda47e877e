/*
 * Real-name auth result callback: success carries a user type and hid, failure carries an int
 * code.
 */
package com.xxx.sdk.listener;

public interface IRealAuthListener {
    public void RealSuccess(int userType, String hid);

    public void RealFail(int code);
}
