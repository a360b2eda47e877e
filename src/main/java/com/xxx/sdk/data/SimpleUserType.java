/*
 * User identity categories, each carrying a fixed int code from 0 to 5 that getValue returns, in
 * declaration order.
 */
package com.xxx.sdk.data;

/**
 * 用户身份类型
 */
public enum SimpleUserType {
    General(0),
    Nan_Real_Name(1),
    Less_Than_Eight(2),
    Eight_To_Sixteen(3),
    Sixteen_To_Eighteen(4),
    Tourist(5);

    private final int value;

    private SimpleUserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
