package com.xxx.sdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Looks resources up by the names the code uses ("R.type.name", e.g. "R.id.x_login_go"), through
 * the app's own resources and package name, and shows short tips.
 */
public class ResourceUtils {

    /**
     * "R.type.name" -> resource id, 0 when the name is malformed or unknown.
     */
    public static int getResourceID(Context context, String name) {
        if (name == null) {
            return 0;
        }
        // The limit of 3 leaves any further dots inside the last part.
        String[] parts = name.split("\\.", 3);
        if (parts.length != 3 || !"R".equals(parts[0])) {
            return 0;
        }
        // getIdentifier gives 0 for names it does not know.
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static String getString(Context context, String name) {
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return context.getString(getResourceID(context, name));
    }

    public static View getView(Activity activity, String name) {
        return activity.findViewById(getResourceID(activity, name));
    }

    public static View getViewByParent(View parent, String name) {
        return parent.findViewById(getResourceID(parent.getContext(), name));
    }

    public static View getViewByWindow(Window window, String name) {
        return window.findViewById(getResourceID(window.getContext(), name));
    }

    /**
     * Loads a properties file kept as a raw resource, e.g. "R.raw.x_params".
     */
    public static Properties getProperties(Context context, String name) throws IOException {
        Properties properties = new Properties();
        // An unknown name throws Resources.NotFoundException here rather than IOException.
        InputStream in = context.getResources().openRawResource(getResourceID(context, name));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    /**
     * Shows a tip: a "R.string.x" name is shown as that string, any other text (a server message)
     * as it is.
     */
    public static void showTip(Context context, String s) {
        // Text starting with "R." that names no known resource is shown as written.
        if (s != null && s.startsWith("R.")) {
            int id = getResourceID(context, s);
            if (id != 0) {
                s = context.getString(id);
            }
        }
        showTipStr(context, s);
    }

    public static void showTipStr(Context context, String text) {
        // Must be called on a thread with a Looper; from worker threads go through runOnUIThread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the runnable to the main thread.
     */
    public static void runOnUIThread(Runnable runnable) {
        // The runnable runs later even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
