/*
 * Drives the float window, user center, gift center and exit dialog under Robolectric, with most
 * tests starting from a fresh new-user login. loginAsNewUser adds an account on SdkServer, walks
 * the login and real-name views through the click and type helpers, and returns the uid. The tests
 * then find the float window among the views the shadow WindowManager holds, tap it to open its
 * menu, and use openFromMenu to build the activity that a menu item starts. Web pages are checked
 * by their last loaded URL, by fetching that URL, and by calling the page's "platform" JavaScript
 * object directly. waitFor covers results that arrive later, such as a server reply, a toast or an
 * image load.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.sdk.activities.GiftCenterActivity;
import com.xxx.sdk.activities.LoginActivity;
import com.xxx.sdk.activities.UserCenterActivity;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.listener.ISDKExitListener;
import com.xxx.sdk.plugin.activities.PayActivity;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.server.SdkServer;

/** Jobs 17 to 20: float window, user center, gift center and exit, after a login as a new user makes it. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends AppTestSupport {

    /** Logs a new user in as a person would: demo login button, login view, real-name view. */
    protected String loginAsNewUser() {
        // The account must exist on the server before the login view submits its name and
        // password; the returned uid is what later tests look for in URLs and orders.
        final String uid = SdkServer.addAccount("player1", "secret1");
        launchInitialised();
        click(activity, "R.id.button_login");
        // The demo login button only starts LoginActivity through an intent, so the test takes
        // that intent and builds the activity itself after pausing the main activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Answers the login screen's storage permission request with a grant; idling the main
        // looper then runs whatever that answer posted before the fields are filled in.
        login.onRequestPermissionsResult(10001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        type(login, "R.id.x_login_username", "player1");
        type(login, "R.id.x_login_userpwd", "secret1");
        click(login, "R.id.x_login_go");
        // The real-name view becomes visible only after the login goes through, so the test waits
        // for it before entering a name and an ID number.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(id(login, "R.id.x_realname_auth")).getVisibility() == View.VISIBLE;
            }
        });
        type(login, "R.id.x_realname_name", "张三");
        type(login, "R.id.x_realname_identify", "110101199001011234");
        click(login, "R.id.x_realname_go");
        // Submitting the real name ends in a confirm dialog; the wait holds until the latest
        // dialog is showing and contains the OK button.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(id(login, "R.id.x_real_confirm_ok")) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(id(login, "R.id.x_real_confirm_ok")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK finishes LoginActivity, and resuming the main activity afterwards is what brings the
        // float window up for the tests.
        assertTrue(login.isFinishing());
        controller.resume();
        return uid;
    }

    @Test
    public void floatWindowShowsAfterLoginOpensItsMenuAndFollowsPauseAndResume() {
        loginAsNewUser();
        View fv = floatView();
        assertNotNull(fv);
        // The menu starts GONE and one tap on the float button shows it; pausing removes the whole
        // window from the WindowManager until resume adds it again.
        View menu = fv.findViewById(id(activity, "R.id.x_xmt_msg"));
        assertEquals(View.GONE, menu.getVisibility());
        tap(fv);
        assertEquals(View.VISIBLE, menu.getVisibility());
        controller.pause();
        assertNull(floatView());
        controller.resume();
        assertNotNull(floatView());
    }

    @Test
    public void userCenterOpensOnItsUrlAndThePageCallsDoTheirWork() throws Exception {
        String uid = loginAsNewUser();
        String token = DataManager.getInstance().getCurrLoginedUser().getToken();
        UserCenterActivity uc = openFromMenu("R.id.x_xmt_title1", UserCenterActivity.class);
        String url = shadowOf((WebView) uc.findViewById(id(uc, "R.id.x_u_webaccount"))).getLastLoadedUrl();
        // The user center URL must carry the game id, the new uid and the current token as query
        // parameters, and fetching it from SdkServer must return a page naming the user.
        assertTrue(url.contains("/m_usercenter.html?gameId=YOUR_APP_ID&uid=" + uid + "&token=" + token + "&"));
        assertTrue(fetch(url).contains("player1"));
        // The bridge object is called directly, the way the page's scripts would call it.
        UserCenterActivity.JsCallInterface page = (UserCenterActivity.JsCallInterface) jsOf(uc);

        // payForCoin takes a comma-separated string whose second field is the product id and third
        // a price in yuan; the order in PayActivity's payData is in hundredths, so 6.0 becomes 600
        // and 1.05 becomes 105.
        page.payForCoin("0,coin_6,6.0,6");
        Intent pay = shadowOf(uc).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        JSONObject order = new JSONObject(pay.getStringExtra("payData"));
        assertEquals(600, order.getInt("price"));
        assertEquals("coin_6", order.getString("productID"));
        assertEquals(uid, order.getString("uid"));
        page.payForCoin("0,coin_1,1.05,1");
        assertEquals(105, new JSONObject(shadowOf(uc).getNextStartedActivity().getStringExtra("payData")).getInt("price"));

        // The wait holds until the server has recorded a code for this number and the SMS success
        // toast has been shown.
        page.sendSMS("13800000000");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SdkServer.lastSmsCode("13800000000") != null && ShadowToast.showedToast(
                        ResourceUtils.getString(activity, "R.string.x_get_smscode_suc"));
            }
        });

        // Copying puts the uid on the clipboard and shows the copy-success toast, both checked by
        // assertClipped.
        page.copyToClipboard(uid);
        assertClipped(uid);

        // Logging out from the page must log "logout success", remove the float window and finish
        // the user center.
        page.logout();
        assertTrue(logged("logout success"));
        assertNull(floatView());
        assertTrue(uc.isFinishing());
    }

    @Test
    public void giftCenterOpensOnItsUrlAndCopiesTheGiftCode() throws Exception {
        String uid = loginAsNewUser();
        GiftCenterActivity gc = openFromMenu("R.id.x_xmt_title2", GiftCenterActivity.class);
        String url = shadowOf((WebView) gc.findViewById(id(gc, "R.id.x_u_webaccount"))).getLastLoadedUrl();
        assertTrue(url.contains("/m_gift.html?gameId=YOUR_APP_ID&uid=" + uid + "&token="));
        // The gift page's HTML holds a copyToClipboard('code') call; the regex takes the first
        // such code out of the fetched page and hands it to the bridge as the page would.
        Matcher m = Pattern.compile("copyToClipboard\\('(\\w+)'\\)").matcher(fetch(url));
        assertTrue(m.find());
        ((GiftCenterActivity.JsCallInterface) jsOf(gc)).copyToClipboard(m.group(1));
        assertClipped(m.group(1));
    }

    @Test
    public void backOpensTheExitDialogWithTheImageAndItsButtonsReachTheListener() {
        loginAsNewUser();
        // Back opens the exit dialog, whose image arrives later, so the test waits for a drawable
        // before checking its 320-pixel intrinsic width.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ImageView image = dialog.findViewById(id(activity, "R.id.x_exit_image"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        // Cancel closes the dialog, logs "cancel exit" under the tag "cancel", and leaves the
        // float window in place.
        dialog.findViewById(id(activity, "R.id.x_exit_cancel")).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("cancel exit", ShadowLog.getLogsForTag("cancel").get(0).msg);
        assertNotNull(floatView());

        // The one-slot array lets the anonymous listener report back; it records whether the float
        // window is already gone by the time onExit runs.
        final boolean[] exited = new boolean[1];
        XPlatform.getInstance().exit(activity, new ISDKExitListener() {
            public void onExit() {
                exited[0] = floatView() == null;
            }

            public void onCancel() {
            }
        });
        // OK on the newest exit dialog must call onExit and close that dialog.
        ShadowDialog.getLatestDialog().findViewById(id(activity, "R.id.x_exit_ok")).performClick();
        assertTrue(exited[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void secondTapClosesTheMenuADragMovesTheWindowAndTheMenuClosesItself() {
        loginAsNewUser();
        View fv = floatView();
        final View menu = fv.findViewById(id(activity, "R.id.x_xmt_msg"));
        // Two taps toggle the menu open and then shut again.
        tap(fv);
        tap(fv);
        assertEquals(View.GONE, menu.getVisibility());
        View btn = fv.findViewById(id(activity, "R.id.x_btn"));
        // The drag moves the finger 50 right and 100 down; afterwards the window's y must be 180
        // and the menu must stay closed, so a move is not taken as a tap.
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 110, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 60, 110, 0));
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(180, ((WindowManager.LayoutParams) fv.getLayoutParams()).y);
        tap(fv);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // With the menu open and no further touches, it must close on its own; the wait holds
        // until it does.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void hideItemHidesTheWindowAndSwitchAccountLogsOut() {
        loginAsNewUser();
        tap(floatView());
        // Item 4 hides the float window, and the window comes back on the next pause and resume.
        floatView().findViewById(id(activity, "R.id.x_xmt_title4")).performClick();
        assertNull(floatView());
        controller.pause().resume();
        tap(floatView());
        // Item 3 logs the user out: the window goes and the current user is cleared, so a later
        // resume no longer brings the window back.
        floatView().findViewById(id(activity, "R.id.x_xmt_title3")).performClick();
        assertTrue(logged("logout success"));
        assertNull(floatView());
        assertNull(DataManager.getInstance().getCurrLoginedUser());
        controller.pause().resume();
        assertNull(floatView());
    }

    @Test
    public void userCenterTitleBarAndPageCallsThatCannotGoOn() {
        loginAsNewUser();
        final UserCenterActivity uc = openFromMenu("R.id.x_xmt_title1", UserCenterActivity.class);
        // The title bar must show the user center string.
        assertEquals(ResourceUtils.getString(uc, "R.string.x_usercenter"),
                ((TextView) uc.findViewById(id(uc, "R.id.x_u_title"))).getText().toString());
        UserCenterActivity.JsCallInterface page = (UserCenterActivity.JsCallInterface) jsOf(uc);
        // An empty phone number must end in the empty-number toast.
        page.sendSMS("");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("手机号码为空");
            }
        });
        // A pay string with only two fields starts nothing; after logout a full string starts
        // nothing either, and the pay login tip is the latest toast.
        page.payForCoin("0,coin_6");
        XPlatform.getInstance().logout();
        page.payForCoin("0,coin_6,6.0,6");
        assertNull(shadowOf(uc).getNextStartedActivity());
        assertEquals(ResourceUtils.getString(uc, "R.string.x_pay_login_tip"), ShadowToast.getTextOfLatestToast());
        // The title bar's back button finishes the activity.
        click(uc, "R.id.x_u_back");
        assertTrue(uc.isFinishing());
    }

    @Test
    public void exitImageOpensTheExitPageAndExitNeedsNoLogin() {
        // No login here: exit works right after init.
        launchInitialised();
        final boolean[] exited = new boolean[1];
        XPlatform.getInstance().exit(activity, new ISDKExitListener() {
            public void onExit() {
                exited[0] = true;
            }

            public void onCancel() {
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        final ImageView image = dialog.findViewById(id(activity, "R.id.x_exit_image"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // Tapping the loaded exit image opens the configured exit URL with ACTION_VIEW, and OK
        // still reaches onExit afterwards.
        image.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(SdkManager.getInstance().getSdkConfig().getExitUrl(), page.getDataString());
        dialog.findViewById(id(activity, "R.id.x_exit_ok")).performClick();
        assertTrue(exited[0]);
    }

    /**
     * Turns a resource name such as "R.id.x_btn" into its id for the given context through
     * ResourceUtils.
     */
    protected static int id(Context c, String name) {
        return ResourceUtils.getResourceID(c, name);
    }

    protected static void click(Activity a, String name) {
        a.findViewById(id(a, name)).performClick();
    }

    protected static void type(Activity a, String name, String text) {
        ((EditText) a.findViewById(id(a, name))).setText(text);
    }

    /** The float window added through the WindowManager, or null. */
    protected View floatView() {
        // Searches the views the shadow WindowManager holds and returns the first whose tree
        // contains x_float_parent, so null means no float window is attached.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View v : shadow.getViews()) {
            if (v.findViewById(id(activity, "R.id.x_float_parent")) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * A down and an up at the same point 10 ms apart count as a tap, unlike the down, move and up
     * the drag test sends.
     */
    protected static void tap(View floatView) {
        View btn = floatView.findViewById(id(floatView.getContext(), "R.id.x_btn"));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Taps the float button, then the menu item, and runs the activity the item starts. */
    protected <T extends Activity> T openFromMenu(String item, Class<T> type) {
        View fv = floatView();
        tap(fv);
        fv.findViewById(id(activity, item)).performClick();
        // Clearing the queue after taking the intent keeps later getNextStartedActivity checks
        // from seeing this start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(activity).clearNextStartedActivities();
        // The started activity is built and taken through setup, so its views and web view exist
        // when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The object the activity's web view offers to its page as "platform". */
    protected static Object jsOf(Activity a) {
        return shadowOf((WebView) a.findViewById(id(a, "R.id.x_u_webaccount"))).getJavascriptInterface("platform");
    }

    protected static String fetch(String url) throws Exception {
        Scanner in = new Scanner(new URL(url).openStream(), "UTF-8");
        try {
            // The \A delimiter makes Scanner return the whole stream as one token, so next reads
            // the full page body; an empty body makes next throw.
            return in.useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    protected void assertClipped(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the primary clip's first item, then checks that the latest toast is
        // the copy-success string.
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ResourceUtils.getString(activity, "R.string.x_copy_success"), ShadowToast.getTextOfLatestToast());
    }
}
