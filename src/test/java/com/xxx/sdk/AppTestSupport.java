package com.xxx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stub.server.SdkServer;

/**
 * Base of the app's tests: a fresh stand-in server state and fresh SDK singletons for each test,
 * MainActivity launched as Android would, and waiting on work that the SDK's threads hand back.
 */
public abstract class AppTestSupport {

    private static final String[] SINGLETONS = {
            "com.xxx.sdk.XPlatform", "com.xxx.sdk.service.SdkManager", "com.xxx.sdk.service.LoginManager",
            "com.xxx.sdk.service.DataManager", "com.xxx.sdk.service.FloatWindowService",
            "com.xxx.sdk.pay.PayPlugin", "com.xxx.sdk.plugin.service.PayManager",
            "com.xxx.sdk.utils.GlobalRequestFactory", "com.xxx.sdk.utils.GlobalTimer"};

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server is started for every test; reset then drops what the previous test stored.
        SdkServer.start(SdkServer.DEFAULT_PORT);
        SdkServer.reset();
        resetSingletons();
    }

    /**
     * Drops the SDK's singletons and runs the application's SDK start again, as a new start of the app's
     * process would (saved data stays). GlobalTimer is among them: Robolectric ends each test's
     * application, which cancels its timer.
     */
    protected static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            // Each listed class must declare a static field named "instance"; a missing one fails
            // setup.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // A value starting with "[" marks pay types as not yet loaded; launchInitialised waits
        // until it is replaced.
        com.xxx.sdk.pay.PayPlugin.payTypes = "[1,3]";
        // Runs after the fields are nulled so the start works on new instances.
        XPlatform.getInstance().onApplicationCreate(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @After
    public void hideFloatWindow() {
        com.xxx.sdk.service.FloatWindowService.getInstance().hideFloatView();
    }

    /** Launches MainActivity and answers its READ_PHONE_STATE request as the user would. */
    protected MainActivity launch(boolean grantPhoneState) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        int result = grantPhoneState ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The permission is granted before the result is delivered, so checks made while handling
        // it see it; a denial only changes the result.
        if (grantPhoneState) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        activity.onRequestPermissionsResult(100002, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{result});
        return activity;
    }

    /** Launches MainActivity and waits for the demo's "init sdk suc". */
    protected MainActivity launchInitialised() {
        launch(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both are needed: the demo's init message and pay types replaced from the server.
                return logged("init sdk suc") && !com.xxx.sdk.pay.PayPlugin.payTypes.startsWith("[");
            }
        });
        return activity;
    }

    /** Idles the main looper until the condition holds, letting the SDK's threads run; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        // The SDK's threads run in real time, so the deadline is wall-clock and each poll sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Assertion failures pass through unchanged; other exceptions from the condition fail
            // the test too.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** True when the SDK or the demo logged exactly this message under the XSDK tag. */
    protected static boolean logged(String message) {
        // Only exact messages under the XSDK tag count, so a longer line containing the text does
        // not match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XSDK")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
