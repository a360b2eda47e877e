package com.xxx.sdk.core.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.xxx.sdk.core.permission.utils.PermissionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runtime permission request whose answer goes to the activity's method annotated
 * {@link PermissionSuccess} or {@link PermissionFail} with the same request code:
 * {@code PermissionGen.with(activity).addRequestCode(code).permissions(...).request()}, and the
 * activity forwards its onRequestPermissionsResult to {@link #onRequestPermissionsResult}.
 * When nothing is left to ask (all granted, or below Android 6) the success method is called at
 * once.
 */
public class PermissionGen {

    private final Activity activity;
    private int requestCode;
    /**
     * Empty by default, so a request with no permissions finds nothing denied and reports success
     * at once.
     */
    private String[] permissions = new String[0];

    private PermissionGen(Activity activity) {
        this.activity = activity;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    @TargetApi(23)
    public void request() {
        // Below Android 6 permissions are granted at install time, so nothing needs asking.
        if (!PermissionUtils.isOverMarshmallow()) {
            invoke(activity, PermissionSuccess.class, requestCode);
            return;
        }
        List<String> denied = PermissionUtils.findDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) {
            invoke(activity, PermissionSuccess.class, requestCode);
        } else {
            // Only the missing permissions are asked for; the answer comes back through the
            // activity's onRequestPermissionsResult with this code.
            activity.requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
        }
    }

    /**
     * Success when every permission was granted; an empty answer (the request was cancelled)
     * counts as a refusal.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        invoke(activity, granted ? PermissionSuccess.class : PermissionFail.class, requestCode);
    }

    private static void invoke(Activity activity, Class<? extends Annotation> type, int requestCode) {
        // getDeclaredMethods sees only methods declared on the activity's own class, not inherited
        // ones. Every matching method is called, in unspecified order, and each must take no
        // arguments.
        for (Method method : activity.getClass().getDeclaredMethods()) {
            Annotation a = method.getAnnotation(type);
            if (a == null) {
                continue;
            }
            int code = a instanceof PermissionSuccess ? ((PermissionSuccess) a).requestCode()
                    : ((PermissionFail) a).requestCode();
            if (code != requestCode) {
                continue;
            }
            try {
                // Lets private annotated methods be called.
                method.setAccessible(true);
                method.invoke(activity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // Whatever the annotated method threw is rethrown, wrapped as unchecked.
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
