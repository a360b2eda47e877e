package com.xxx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stub.server.SdkServer;

/**
 * Starts the demo the way Android would, with Robolectric as the host: the stand-in server on this
 * machine, XApplication created from the manifest, MainActivity launched as the launcher activity.
 * The host answers the READ_PHONE_STATE request (granted), then the main screen is printed and
 * saved as target/main-screen.png. Not part of the plain test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoLauncher {

    @Test
    public void launch() throws Exception {
        // Started before the activity is built, so the SDK's first requests during setup find the
        // server listening.
        SdkServer.start(18686);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The host's part: the user answers the system permission dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting on the shadow only changes the permission state; the result callback is
        // delivered by hand, as the system dialog would deliver it.
        activity.onRequestPermissionsResult(100002, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Init finishes off the main thread. Each round drains main-looper tasks and looks for an
        // "init sdk" line under XSDK. After 100 rounds of 50 ms, about 5 seconds, the loop gives
        // up without failing.
        boolean initDone = false;
        for (int i = 0; i < 100 && !initDone; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XSDK")) {
                initDone |= item.msg.startsWith("init sdk");
            }
            Thread.sleep(50);
        }
        // One more drain so UI work posted by the last init callback is in place before printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== main screen ===");
        print(activity.getWindow().getDecorView(), "");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XSDK")) {
            System.out.println("log XSDK: " + item.msg);
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory. The stream constructor throws if
        // target/ does not exist.
        File out = new File("target/main-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Prints visible TextViews and their subclasses, depth first. A hidden view hides its whole
     * subtree. Empty text prints the hint in brackets. indent is passed on unchanged, so the
     * output is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
