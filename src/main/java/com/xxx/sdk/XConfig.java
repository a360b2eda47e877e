/*
 * Holds the app id, key and orientation passed to SDK init; initFail is true when either id or key
 * is null or empty.
 */
package com.xxx.sdk;

import android.text.TextUtils;

public class XConfig {

    public static final int ORIENTATION_PORTRAIT = 0;   // 竖屏

    public static final int ORIENTATION_LANDSCAPE = 1;  // 横屏

    private String appId;
    private String appKey;

    /**
     * The constructor always overwrites this default, and it accepts any int.
     */
    private int orientation = ORIENTATION_PORTRAIT;

    public XConfig(String appId, String appKey, int orientation) {
        this.appId = appId;
        this.appKey = appKey;
        this.orientation = orientation;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean initFail() {
        return TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey);
    }

    /**
     * Only the value 1 counts as landscape; 0 or any other number is treated as not landscape.
     */
    public boolean isLandscape() {
        return orientation == ORIENTATION_LANDSCAPE;
    }

}
