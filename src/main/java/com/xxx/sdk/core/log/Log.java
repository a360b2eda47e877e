package com.xxx.sdk.core.log;

/**
 * SDK log: hands every line to android.util.Log. Debug and info lines are printed only while
 * the log is in use, that is between init() and destory(); pairs nest (the SDK inits it at
 * application start, each pay screen inits and destroys it again), so a screen closing does not
 * silence the SDK. Warnings and errors are always printed.
 */
public class Log {

    private static final String DEFAULT_TAG = "XSDK";

    /**
     * Number of init() calls not yet matched by destory(); debug and info lines print only while
     * it is above zero.
     */
    private static int users = 0;

    public static synchronized void init(android.content.Context context) {
        users++;
    }

    public static synchronized void destory() {
        // Extra destory() calls are ignored, so the count never goes negative and cannot mute a
        // later init().
        if (users > 0) {
            users--;
        }
    }

    private static synchronized boolean verbose() {
        return users > 0;
    }

    public static void d(String tag, String msg) {
        if (verbose()) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (verbose()) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable e) {
        android.util.Log.e(tag, String.valueOf(msg), e);
    }

    public static void e(Throwable e) {
        // Logs under the default tag; a null message is printed as "null".
        android.util.Log.e(DEFAULT_TAG, String.valueOf(e.getMessage()), e);
    }
}
