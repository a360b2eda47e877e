package com.xxx.sdk.utils;

/**
 * 输入检查工具.
 */
public class ToolsUtil {

    /**
     * @return true 表示手机号格式错误 (不是 1[3-9] 开头的 11 位大陆手机号)
     */
    public static boolean checkPhone(String phone) {
        // matches needs the whole string: 11 digits starting 13 to 19 give false; null gives true.
        return phone == null || !phone.matches("1[3-9]\\d{9}");
    }
}
