/*
 * Runs runtime permission requests and sends each outcome to a listener stored under its request
 * code. requestPermission reports success at once below Marshmallow or when nothing is denied.
 * Otherwise it stores the listener and asks the activity for only the denied permissions. The
 * activity must then forward its onRequestPermissionsResult here, which removes the stored
 * listener and calls onSuccess or onFailed. One shared instance holds the map, so a second request
 * with the same code replaces the earlier listener.
 */
package com.xxx.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.xxx.sdk.core.permission.utils.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalRequestFactory {
    public static final int REQUEST_CODE_STORE = 100001;
    public static final int REQUEST_CODE_READ_PHONE = 100002;
    public static final int REQUEST_CODE_INSTALL_APK = 100003;

    /**
     * Pending listeners by request code; an entry lives from requestPermission until its result
     * arrives or no permission needed asking.
     */
    private Map<Integer, IRequestResultListener> listeners;

    private static GlobalRequestFactory instance;

    private GlobalRequestFactory() {
        listeners = new HashMap<Integer, IRequestResultListener>();
    }

    public static GlobalRequestFactory getInstance() {
        if (instance == null) {
            instance = new GlobalRequestFactory();
        }
        return instance;
    }

    public interface IRequestResultListener {
        public void onSuccess(int code);

        public void onFailed();
    }

    /**
     * 在onRequestPermissionsResult中回调requestCode和grantResults
     */
    @TargetApi(23)
    public void requestPermission(Activity context, int requestCode, IRequestResultListener listener, String... permissions) {
        // Before API 23 permissions are granted at install time, so the request succeeds
        // immediately and no listener is stored.
        if (!PermissionUtils.isOverMarshmallow()) {
            if (listener != null) {
                listener.onSuccess(requestCode);
            }
            return;
        }
        if (listener != null) {
            // Stored before asking so the result callback can find it; a null listener stores
            // nothing, and the later result is then ignored.
            listeners.put(requestCode, listener);
        }
        List<String> reqs = PermissionUtils.findDeniedPermissions(PermissionUtils.getActivity(context), permissions);
        if (reqs.size() > 0) {
            context.requestPermissions(reqs.toArray(new String[reqs.size()]), requestCode);
        } else {
            // Nothing was denied, so the just-stored entry is dropped so that it cannot fire on a
            // later result with this code, and success is reported directly.
            listeners.remove(requestCode);
            if (listener != null) {
                listener.onSuccess(requestCode);
            }
        }
    }


    /**
     * Must be forwarded from the activity's onRequestPermissionsResult. Success requires every
     * entry granted; an empty grantResults array (an interrupted request) counts as a refusal.
     */
    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Example: grantResults {GRANTED, DENIED} sets suc to false at index 1 and stops the loop.
        boolean suc = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                suc = false;
                break;
            }
        }
        // Results for codes with no stored listener, such as requests not made through
        // requestPermission, are ignored.
        if (listeners.containsKey(requestCode)) {
            IRequestResultListener lis = listeners.remove(requestCode);
            if (lis != null) {
                if (suc) {
                    lis.onSuccess(requestCode);
                } else {
                    lis.onFailed();
                }
            }
        }
    }
}
