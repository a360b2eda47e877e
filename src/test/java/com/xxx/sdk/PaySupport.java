package com.xxx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.LoginManager;
import com.xxx.sdk.service.SdkManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.SdkServer;

/**
 * Steps of the pay tests: a logged-in payer, the demo's pay button, the pay screens' views, the
 * result broadcast and the demo pay listener's toast.
 */
public abstract class PaySupport extends AppTestSupport {

    /**
     * Makes an account holding these coins and logs it in through the SDK's login call, ending the
     * login as LoginActivity does. Returns the account's id.
     */
    protected String loginPayer(long coins) {
        String uid = SdkServer.addAccount("payer", "pw123456");
        SdkServer.setCoins(uid, coins);
        LoginManager.getInstance().login("payer", "pw123456", new ISDKLoginListener() {
            public void onSuccess(final String id, final String name, final String token, final int type,
                                  final String hid) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SdkManager.getInstance().loginSucCallBack(id, "1", name, "pw123456", token, type, hid);
                    }
                });
            }

            public void onFailed(int code, String msg) {
            }
        });
        // onFailed does nothing, so a failed login shows only as this wait never being satisfied.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DataManager.getInstance().getCurrLoginedUser() != null;
            }
        });
        return uid;
    }

    /** Types price and product id into the demo, presses its pay button; the screen it starts, or null. */
    protected Intent pressPay(String price, String productId) {
        ((EditText) view(activity, "R.id.input_price")).setText(price);
        ((EditText) view(activity, "R.id.input_id")).setText(productId);
        // Cleared first so that a toast left from an earlier step cannot end the wait below at
        // once.
        ShadowToast.reset();
        view(activity, "R.id.button_pay").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                // Either outcome ends the wait: a toast, when the demo answers without a screen,
                // or a started screen. An intent with no component does not count.
                return ShadowToast.shownToastCount() > 0 || next != null && next.getComponent() != null;
            }
        });
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // get, unlike peek, takes the intent off the queue, so the next pressPay does not see it
        // again. Null when only a toast came.
        return next != null && next.getComponent() != null ? shadowOf(activity).getNextStartedActivity() : null;
    }

    /** Starts the given screen with the intent's extras. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setClass makes the intent name this screen while keeping its extras. setup takes the
        // screen to resumed and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(activity, screen)).setup();
        idle();
        return controller;
    }

    /** On PayActivity: picks the grid's pay type at this position and presses the pay button. */
    protected static void payWithGridType(Activity pay, int position) {
        ((GridView) view(pay, "R.id.x_paygridview")).getChildAt(position).performClick();
        // Lets the grid click be handled before the pay button is pressed.
        idle();
        click(pay, "R.id.x_paybtn");
    }

    /**
     * Waits for the screen's result view, closes it with its button as the user does, lets Android
     * destroy the screen and returns the demo pay listener's toast.
     */
    protected static String closeResult(final ActivityController<? extends Activity> screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(screen.get(), "R.id.x_pay_result").getVisibility() == View.VISIBLE;
            }
        });
        // Cleared so gameToast waits for the toast that closing the screen brings, not for an
        // older one.
        ShadowToast.reset();
        click(screen.get(), "R.id.x_pay_result_btn");
        screen.pause().stop().destroy();
        return gameToast();
    }

    /** Waits for the demo pay listener's toast ("支付成功" or "支付失败,msg:..."). */
    protected static String gameToast() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                // Other toasts are skipped until the pay listener's own toast is the latest.
                return toast != null && toast.startsWith("支付");
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last PAY_RESULT_NOTIFY broadcast a pay screen sent. */
    protected static Intent lastResult() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Newest first. Null when no such broadcast was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.PAY_RESULT_NOTIFY".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    protected static View view(Activity screen, String name) {
        return screen.findViewById(ResourceUtils.getResourceID(screen, name));
    }

    protected static String text(Activity screen, String name) {
        return ((TextView) view(screen, name)).getText().toString();
    }

    protected static String string(String name) {
        return ResourceUtils.getString(RuntimeEnvironment.getApplication(), name);
    }

    protected static void click(Activity screen, String name) {
        view(screen, name).performClick();
        idle();
    }

    /**
     * Runs every task queued on the main looper, including the answers the stub pay clients post
     * there.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
