/*
 * Checks MainActivity's start path: the answer to its phone-state permission request, the case
 * with no network, and the test button's dialogs. After each launch the tests wait on logged lines
 * and toasts, because init finishes only once the server has answered.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.pay.PayPlugin;
import com.xxx.sdk.service.SdkManager;
import com.xxx.sdk.utils.CommonUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start and SDK init) and 22 (dialog test), through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void initReachesTheGameOnceThePermissionIsAnswered() {
        launch(false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Init counts as done once "init sdk suc" is logged and PayPlugin.payTypes holds
                // "1,2,3,4".
                return logged("init sdk suc") && PayPlugin.payTypes.equals("1,2,3,4");
            }
        });
        // A refused permission only adds the tip; init still reaches the server.
        assertTrue(ShadowToast.showedToast(ResourceUtils.getString(activity, "R.string.x_pm_store_tip")));
        assertFalse(SdkManager.getInstance().getSdkConfig().initFail());
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsRefused() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Empty permission and result arrays mean an interrupted request; this counts as a refusal
        // that logs "read phone request failed", yet init still succeeds.
        controller.get().onRequestPermissionsResult(100002, new String[0], new int[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged("init sdk suc");
            }
        });
        assertTrue(logged("read phone request failed"));
    }

    @Test
    public void noNetworkShowsTheTipAndDoesNotInit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launch end in the no-network toast, and init never logs
        // success.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(true);
        assertEquals(ResourceUtils.getString(activity, "R.string.x_no_network"), ShadowToast.getTextOfLatestToast());
        assertFalse(logged("init sdk suc"));
    }

    @Test
    public void testButtonOpensTheRealNameDialogAndOkClosesIt() {
        launch(true);
        // The demo's test button shows the real-name confirm dialog with the auth-fail text, and
        // its OK button closes it.
        activity.findViewById(ResourceUtils.getResourceID(activity, "R.id.button_test")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(ResourceUtils.getResourceID(activity, "R.id.x_real_confirm_content"));
        assertEquals(ResourceUtils.getString(activity, "R.string.x_real_auth_fail"), content.getText().toString());
        ((Button) dialog.findViewById(ResourceUtils.getResourceID(activity, "R.id.x_real_confirm_ok"))).performClick();
        assertFalse(dialog.isShowing());

        // confirm must show its text in the confirm layout even when the listener is null.
        CommonUtils.confirm(activity, "tip", null);
        TextView tip = ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getResourceID(activity, "R.id.x_confirm_content"));
        assertEquals("tip", tip.getText().toString());
    }
}
