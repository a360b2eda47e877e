package com.xxx.sdk.core.utils;

import android.content.res.Resources;

/**
 * Unit conversion for layout sizes.
 */
public class DimenUtils {

    /**
     * dp -> pixels for the screen's density, rounded.
     */
    public static int dp2px(Resources resources, float dp) {
        // Adding 0.5 rounds positive values to nearest. Example: 3 dp at density 1.5 is 4.5 + 0.5,
        // giving 5 px.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }
}
