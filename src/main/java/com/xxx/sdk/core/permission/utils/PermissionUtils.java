package com.xxx.sdk.core.permission.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for runtime permissions (Android 6 and later).
 */
public class PermissionUtils {

    public static boolean isOverMarshmallow() {
        // API 23 is the level that introduced runtime permissions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The permissions among the given ones that are not granted yet.
     */
    @TargetApi(23)
    public static List<String> findDeniedPermissions(Activity activity, String... permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            // Keeps the given order; an empty input gives an empty list.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * The activity itself, or the activity a fragment is attached to.
     */
    public static Activity getActivity(Object object) {
        if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        }
        // Any other object must be an Activity or the cast throws ClassCastException; a detached
        // fragment gives null.
        return (Activity) object;
    }
}
