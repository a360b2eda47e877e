package com.xxx.sdk.core.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * General helpers: threads, request signing, device facts, clipboard, js urls and the file that
 * keeps one-key registered accounts.
 */
public class GUtils {

    private static final String TAG = "XSDK";

    public static void runInThread(Runnable runnable) {
        // A new unpooled thread per call; nothing limits how many run at once.
        new Thread(runnable).start();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Any exception, such as a missing network-state permission, is treated as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            android.util.Log.e(TAG, "network state unknown", e);
            return false;
        }
    }

    /**
     * Request sign. Rule: take every entry of params except the one named "sign"; sort them by
     * name (String.compareTo, i.e. by UTF-16 code unit, case-sensitive); write each as
     * name=value, a null value written as the empty string (the same "" the HTTP client sends);
     * join them with '&'; append key directly (no separator; a null key as ""); the sign is the
     * MD5 of the UTF-8 bytes of that string as 32 lowercase hex digits.
     * Example: {@code {b=2, a=1, c=null}, key K -> md5("a=1&b=2&c=K")}.
     */
    public static String md5Sign(Map<String, String> params, String key) {
        return EncryptUtils.md5(signString(params, key));
    }

    /**
     * The same sign as md5Sign, written in uppercase hex digits.
     */
    public static String md5SignForJing(Map<String, String> params, String key) {
        // Only the hex letters a–f change case.
        return md5Sign(params, key).toUpperCase();
    }

    private static String signString(Map<String, String> params, String key) {
        List<String> names = new ArrayList<String>();
        // params must not be null. Dropping "sign" lets a map that already carries its sign be
        // signed again with the same result.
        for (String name : params.keySet()) {
            if (!"sign".equals(name)) {
                names.add(name);
            }
        }
        // Natural String order puts uppercase before lowercase, so "Z" sorts before "a".
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = params.get(name);
            // Values are signed as they are, while post() sends them URL-encoded.
            sb.append(name).append('=').append(value == null ? "" : value);
        }
        // No '&' before the key; empty params give just the key.
        sb.append(key == null ? "" : key);
        return sb.toString();
    }

    /**
     * ANDROID_ID, or "unknow" when there is none.
     */
    public static String getDeviceID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "no device id", e);
        }
        // Every device without an id shares this one value.
        return "unknow";
    }

    /**
     * The Wi-Fi MAC address, or null when it cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first IPv4 address that is not a loopback one, or null.
     */
    public static String getIPAddress(Context context) {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // IPv6 addresses are skipped; the enumeration order decides which IPv4 address
                    // is returned.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "no ip address", e);
        }
        return null;
    }

    /**
     * "WIFI", the mobile network's subtype (e.g. "LTE") or another type name; null when offline.
     */
    public static String getNetWorkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            // An empty subtype name falls back to the type name, e.g. "MOBILE".
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && !TextUtils.isEmpty(info.getSubtypeName())) {
                return info.getSubtypeName();
            }
            return info.getTypeName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The mobile operator's name, or null.
     */
    public static String getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm.getNetworkOperatorName();
            return TextUtils.isEmpty(name) ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The screen's density in dots per inch, e.g. "480", or null.
     */
    public static String getScreenDpi(Context context) {
        try {
            return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A value from the application's meta-data in the manifest, as a string; null when absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData == null || ai.metaData.get(key) == null) {
                return null;
            }
            // Non-string values such as numbers or booleans are turned into text with
            // String.valueOf.
            return String.valueOf(ai.metaData.get(key));
        } catch (Exception e) {
            return null;
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held; "text" is only the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * "javascript:method('a','b')"; backslashes and single quotes in the arguments are escaped,
     * a null argument is passed as ''.
     */
    public static String generateJsMethodUrl(String method, String... args) {
        StringBuilder sb = new StringBuilder("javascript:").append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String arg = args[i] == null ? "" : args[i];
            // Backslashes are doubled before quotes are escaped, so the added backslashes are not
            // doubled again. Example: a'b\ becomes 'a\'b\\'. Other characters, newlines included,
            // pass unchanged.
            sb.append('\'').append(arg.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
        return sb.append(')').toString();
    }

    /**
     * Appends the lines of a one-key registered account (account and password) to
     * {@code <package>_accounts.txt} in the public Documents directory, so the user can find them
     * later; when that directory cannot be written, to the app's own external Documents directory.
     * Failures are only logged.
     */
    public static void saveAllOnekeyRegisterInfo(Activity context, ArrayList<String> lines) {
        String name = context.getPackageName() + "_accounts.txt";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // Returns only after a successful append; any exception, a permission refusal
            // included, falls through to the app's directory.
            appendLines(new File(dir, name), lines);
            return;
        } catch (Exception e) {
            android.util.Log.w(TAG, "public documents not writable: " + e);
        }
        try {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // Null when external storage is not available.
            if (dir == null) {
                android.util.Log.e(TAG, "no external storage; account info not saved");
                return;
            }
            appendLines(new File(dir, name), lines);
        } catch (Exception e) {
            android.util.Log.e(TAG, "account info not saved", e);
        }
    }

    private static void appendLines(File file, List<String> lines) throws IOException {
        File dir = file.getParentFile();
        // Throwing here sends saveAllOnekeyRegisterInfo to its fallback directory.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Append mode keeps earlier accounts; each call adds its lines followed by one blank
        // separator line.
        Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            for (String line : lines) {
                w.write(line);
                w.write("\n");
            }
            w.write("\n");
        } finally {
            w.close();
        }
    }
}
