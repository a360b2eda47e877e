/*
 * Static helpers over PackageManager and ActivityManager. They check whether a package is
 * installed and at what version, whether this app is in the foreground or on top, and how to copy
 * an APK or other file out of assets. installApk chains copyApkFromAssets and then starts the
 * system installer on the copied file. copyAssetsFile copies a file and returns a Uri for it,
 * through a FileProvider on newer systems. There is no shared state besides the log tag.
 */
package com.xxx.sdk.core.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;

import com.xxx.sdk.constants.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * APK相关帮助类
 */
public class ApkHelper {

    /**
     * This field is public and not final. Only copyAssetsFile logs with it; the other methods use
     * the literal "ApkHelper".
     */
    public static String TAG = Constants.TAG;

    /**
     * 判断某一应用是否已安装且版本不低于指定版本
     *
     * @param context
     * @param pname   应用包
     * @param vc      要求的最低版本号
     * @return
     */
    public static boolean isApkSameVersionInstalled(Context context,
                                                    String pname, int vc) {
        // The name says "same", but the result means "installed and at least version vc". It is
        // true only when the package exists, vc is positive and the installed versionCode is >=
        // vc. For example, vc 3 with 5 installed gives true, while vc 0 always gives false.
        boolean isInstalled = ApkHelper.isApkInstalled(context, pname);
        boolean sameVersion = false;
        if (isInstalled && vc > 0) {
            int currVer = getVersionCode(context, pname);
            sameVersion = vc <= currVer;
        }
        return sameVersion;
    }

    /**
     * 判断某一应用是否安装
     *
     * @param context
     * @param pname   应用包
     * @return
     */
    public static boolean isApkInstalled(Context context, String pname) {
        boolean isInstalled = false;
        // 判断是否安装
        if (!TextUtils.isEmpty(pname)) {
            try {
                // A missing package throws NameNotFoundException, which is swallowed so the result
                // stays false. An empty name skips the lookup entirely.
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(pname,
                                PackageManager.GET_ACTIVITIES);
                isInstalled = (info != null);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return isInstalled;
    }

    /**
     * 判断应用是否处于后台
     *
     * @param context
     * @return
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // Only the entry whose process name equals this package decides the result.
        // IMPORTANCE_BACKGROUND counts as background and any other importance counts as
        // foreground. With no matching entry the method returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("ApkHelper", "backgroud:" + appProcess.processName);
                    return true;
                } else {
                    Log.i("ApkHelper", "foreground:" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 当前activity是否处于顶部
     *
     * @return
     */
    public static boolean isSelfTop(Context context) {
        String pName = getTopActivityPackName(context);
        boolean isTop = false;
        if (!TextUtils.isEmpty(pName)) {
            // Returns true only when a top package was found and it equals this app's package. A
            // null or empty top package gives false.
            isTop = pName.equals(context.getPackageName());
        }
        return isTop;
    }

    /**
     * 获取处于应用顶部的activity包名
     *
     * @param context
     * @return
     */
    public static String getTopActivityPackName(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String pName = null;
        // Asks for just the most recent task. Since API 21 this deprecated call is limited to the
        // caller's own tasks, so the result may not reflect other apps.
        List<ActivityManager.RunningTaskInfo> rList = am.getRunningTasks(1);
        if (rList != null && !rList.isEmpty()) {
            ActivityManager.RunningTaskInfo info = rList.get(0);
            ComponentName topActivity = info.topActivity;
            pName = topActivity.getPackageName();
        }
        return pName;
    }

    /**
     * 获取指定APK VersionCode
     *
     * @param context
     * @param path
     * @return
     */
    public static int getVersionCodeFromApk(Context context, String path) {
        int versionCode = 0;
        if (!TextUtils.isEmpty(path)) {
            PackageManager packageManager = context.getPackageManager();
            // Parses the APK file itself rather than an installed package. The method returns 0
            // when the path is empty or the archive cannot be parsed.
            PackageInfo info = packageManager.getPackageArchiveInfo(path,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                versionCode = info.versionCode;
            }
        }
        return versionCode;
    }

    /**
     * 获取指定包名VersionCode
     *
     * @param context
     * @param packName
     * @return
     */
    public static int getVersionCode(Context context, String packName) {
        // 0 means no package name, or a package that is not installed. In the missing case the
        // NameNotFoundException is printed and not rethrown.
        int versionCode = 0;
        if (!TextUtils.isEmpty(packName)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        packName, PackageManager.GET_CONFIGURATIONS);
                if (info != null) {
                    versionCode = info.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    public static boolean installApk(Context context, String apkName) {
        boolean isInstall = false;
        // Uses the real external storage root when media is mounted, otherwise the hard-coded
        // "/mnt/sdcard" root; either way the plugin install path is appended.
        boolean canUserSD = Environment.getExternalStorageState()
                .equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        String apkPath = "";
        if (canUserSD) {
            apkPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + Constants.PAY_PLUGIN_INSTALL_PATH;
        } else {
            apkPath = "/mnt/sdcard" + Constants.PAY_PLUGIN_INSTALL_PATH;
        }
        // The installer is only started after a successful copy. On failure the method returns
        // false and no intent is sent.
        boolean copyed = copyApkFromAssets(context, apkName, apkPath);
        if (!copyed) {
            Log.e("ApkHelper", "copy apk " + apkName + " failed");
            isInstall = false;
        } else {
            Intent intent = new Intent("android.intent.action.VIEW");
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Points at root + "/paytend_wx/pay_apk" + "/" + apkName with the package-archive MIME
            // type. Returning true only means the installer was launched, not that installation
            // finished.
            intent.setDataAndType(Uri.parse("file://" + apkPath + "/" + apkName),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            isInstall = true;
        }
        return isInstall;
    }

    /**
     * Creates the target directories as needed, truncates any existing file of that name and
     * streams the asset over it in 1024-byte chunks. Any exception, including a missing asset,
     * returns false after printing the trace.
     */
    public static boolean copyApkFromAssets(Context context, String fileName,
                                            String path) {
        boolean copyIsFinish = false;

        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (InputStream is = context.getAssets().open(fileName);
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] temp = new byte[1024];
                int i = 0;
                // read returns -1 at end of stream. The > 0 test stops there and writes only the
                // bytes actually read in each pass.
                while ((i = is.read(temp)) > 0) {
                    fos.write(temp, 0, i);
                }
            }
            copyIsFinish = true;
        } catch (Exception e) {
            copyIsFinish = false;
            e.printStackTrace();
        }

        return copyIsFinish;
    }

    /**
     * 设置图片透明度
     *
     * @param imageBtn
     * @param alpha
     */
    @SuppressLint("NewApi")
    public static boolean setImageAlpha(ImageButton imageBtn, int alpha) {
        // A null button returns false. Below API 16 the call returns true without changing the
        // alpha.
        if (imageBtn == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageBtn.setImageAlpha(alpha);
        }
        return true;
    }

    /**
     * 将assets中的文件拷贝到指定目录，并返回其Uri
     *
     * @param context
     * @param apkName
     * @param desName
     */
    public static Uri copyAssetsFile(Context context, String apkName, String desName) {
        // Opens the asset first, so a missing asset fails with IOException before any directory or
        // file is created. mkdir makes only the last directory level, so the parent of desName
        // must already exist.
        Uri uri = null;
        try {
            InputStream mInputStream = context.getAssets().open(apkName);
            File file = new File(desName);
            if (!file.exists()) {
                file.mkdir();
            }
            File mFile = new File(desName, apkName);
            if (!mFile.exists())
                mFile.createNewFile();
            Log.e(TAG, "开始拷贝");
            // The asset stream is listed in the try-with-resources header, so both it and the
            // output stream are closed even if the copy throws.
            try (mInputStream; FileOutputStream mFileOutputStream = new FileOutputStream(mFile)) {
                byte[] mbyte = new byte[1024];
                int i = 0;
                while ((i = mInputStream.read(mbyte)) > 0) {
                    mFileOutputStream.write(mbyte, 0, i);
                }
            }

            try {
                // From API 23 the Uri comes from a FileProvider whose authority is the package
                // name plus ".fileprovider"; package "a.b" uses "a.b.fileprovider". If that
                // authority does not cover the file, IllegalArgumentException is logged and uri
                // stays null, while the file is still copied and scanned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mFile);
                } else {
                    uri = Uri.fromFile(mFile);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }

            // Asks the media scanner to index the new file so other apps can see it.
            MediaScannerConnection.scanFile(context, new String[]{mFile.getAbsolutePath()}, null, null);
            Log.e(TAG, "拷贝完毕：" + uri);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, apkName + "not existsor write err");
            uri = null;
        } catch (Exception e) {
            uri = null;
        }
        return uri;
    }
}
