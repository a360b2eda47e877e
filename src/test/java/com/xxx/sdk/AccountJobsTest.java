/*
 * Drives the SDK's account flows end to end under Robolectric. Most tests register accounts with
 * SdkServer and launch MainActivity through AppTestSupport. They then open LoginActivity with the
 * demo's login button or XPlatform.login, type into its fields, press its buttons, and wait on log
 * lines, toasts, dialogs or the server's records. The helpers share the current LoginActivity in
 * login and the game listener's callbacks in heard, so openLogin or runLogin must run before any
 * helper that reads login's views. The later tests check signing, phone checks, saved-account
 * order and the auto-login hand-over directly on the utility and data classes.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xxx.sdk.activities.LoginActivity;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.HeartTask;
import com.xxx.sdk.service.SdkManager;
import com.xxx.sdk.utils.ToolsUtil;
import com.xxx.sdk.widgets.AutoLoginDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Account jobs 2 to 11 and 21 (jobs.md), tried as a user would: the demo's login button, LoginActivity's
 * fields and buttons, the dialogs; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    /**
     * Replaced by each runLogin, so v, type, text and press always act on the most recently built
     * login screen.
     */
    private LoginActivity login;
    /** What a game's own login listener heard. */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    /**
     * Each callback becomes one line, so a test compares the whole outcome with one string:
     * onSuccess("7", "dave", "t", 0, "") gives "ok 7 dave t 0 ", and an empty hid leaves the
     * trailing space job7 expects. heard is a CopyOnWriteArrayList so untilHeard can poll its size
     * while callbacks are added.
     */
    private final ISDKLoginListener game = new ISDKLoginListener() {
        public void onSuccess(String id, String name, String token, int userType, String hid) {
            heard.add("ok " + id + " " + name + " " + token + " " + userType + " " + hid);
        }

        public void onFailed(int code, String msg) {
            heard.add("fail " + code + " " + msg);
        }
    };

    /** Demo's login button (or the game's own login(listener)), then the LoginActivity it starts. */
    private void openLogin(ISDKLoginListener listener, boolean grantStorage) {
        // Without a listener the flow starts from the demo's button. With one, XPlatform.login is
        // called directly, so that listener gets the outcome and the test reads it from heard.
        if (listener == null) {
            activity.findViewById(ResourceUtils.getResourceID(activity, "R.id.button_login")).performClick();
        } else {
            XPlatform.getInstance().login(listener);
        }
        // nextStarted skips intents without a component, so the first explicit intent must be
        // LoginActivity or runLogin's assertion fails.
        runLogin(nextStarted());
        // Answers LoginActivity's storage permission directly under request code 10001; job5
        // passes false and then expects the x_pm_store_tip toast.
        login.onRequestPermissionsResult(10001, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Returns only once the account login view is visible, so callers always start from that
        // screen.
        until("x_login_view");
    }

    private void runLogin(Intent started) {
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible, so its views
        // exist before type or press touch them.
        login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** The next activity the demo started (permission requests skipped), or null. */
    private Intent nextStarted() {
        Intent intent;
        // A component-less intent is dropped and the next one is read; the loop ends at the first
        // explicit intent, or at null once the queue is empty.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Lets the auto-login dialog's 2.5 s pass until it hands over to a started LoginActivity. */
    private Intent awaitStartedLogin() {
        // A one-element array lets the anonymous Callable hand the found intent back, since it can
        // only capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the main looper's clock on by the dialog's 2.5 s, so the delayed
                // hand-over runs without real waiting. waitFor repeats this until an intent
                // appears or its 10 s real-time limit passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
                started[0] = nextStarted();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * Both fields are filled before the press, so the click handler reads the typed values.
     */
    private void loginAs(String name, String password) {
        type("x_login_username", name);
        type("x_login_userpwd", password);
        press("x_login_go");
    }

    /**
     * Ids are resolved by name at run time, so "x_login_go" looks up "R.id.x_login_go".
     * findViewById gives null when that id is not in login's layout, and the caller's cast or
     * click then throws.
     */
    private View v(String id) {
        return login.findViewById(ResourceUtils.getResourceID(login, "R.id." + id));
    }

    private void type(String id, String text) {
        ((TextView) v(id)).setText(text);
    }

    private String text(String id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void press(String id) {
        // idle runs only the work the click posted to the main looper; results from the SDK's
        // other threads need one of the waiting helpers below.
        v(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String str(String name) {
        // Looked up by name, so assertions follow whatever text the resources hold rather than a
        // copy of it.
        return ResourceUtils.getString(activity, "R.string." + name);
    }

    private void until(final String screen) {
        waitFor(new Callable<Boolean>() {
            // Needs login set, as v reads from the current LoginActivity.
            public Boolean call() {
                return v(screen).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void untilLogged(final String message) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches a whole log message exactly, so a longer line that only contains the
                // text does not count.
                return logged(message);
            }
        });
    }

    private static void untilToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // showedToast looks at every toast shown so far, not only the latest, so a toast
                // shown after the wanted one does not hide it.
                return ShadowToast.showedToast(text);
            }
        });
    }

    private void untilHeard(final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least rather than exactly count, so an extra callback cannot make the wait
                // run into its time limit.
                return heard.size() >= count;
            }
        });
    }

    private static String sms(final String phone) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // SdkServer records the code it sends for each phone; the test reads it back and
                // types it as the user would.
                return SdkServer.lastSmsCode(phone) != null;
            }
        });
        return SdkServer.lastSmsCode(phone);
    }

    /** The real-name dialog now showing: its text; OK pressed. */
    private String answerDialog() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a showing dialog that holds the real-name OK button, so another dialog
                // still showing is not taken for it.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(
                        ResourceUtils.getResourceID(activity, "R.id.x_real_confirm_ok")) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read before OK is pressed, because the click may dismiss the dialog.
        String content = ((TextView) dialog.findViewById(
                ResourceUtils.getResourceID(activity, "R.id.x_real_confirm_content"))).getText().toString();
        dialog.findViewById(ResourceUtils.getResourceID(activity, "R.id.x_real_confirm_ok")).performClick();
        // Runs what the OK click posted, such as the login listener's callback.
        shadowOf(Looper.getMainLooper()).idle();
        return content;
    }

    /** An 18-digit ID card number of someone who turned this many years old yesterday. */
    private static String idCard(int years) {
        Calendar birth = Calendar.getInstance();
        // Subtracting the years and then one more day puts the birthday at yesterday, so the
        // person is exactly years full years old today, not one less.
        birth.add(Calendar.YEAR, -years);
        birth.add(Calendar.DAY_OF_MONTH, -1);
        // A six-digit prefix, eight date digits and a four-digit tail give 6 + 8 + 4 = 18 digits.
        return "110101" + new SimpleDateFormat("yyyyMMdd").format(birth.getTime()) + "0012";
    }

    /** A view of the float window, or null when no float window is shown. */
    private View floatItem(String id) {
        // Walks every root view the window manager holds, dialogs and the activity included. A
        // view counts only under a root still attached, so a removed float window reads as gone.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            View view = root.findViewById(ResourceUtils.getResourceID(activity, "R.id." + id));
            if (view != null && root.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private DialogFragment fragment(Activity owner, String tag) {
        // DialogFragment transactions commit on the main looper, so the fragment is found by tag
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) owner.getFragmentManager().findFragmentByTag(tag);
    }

    // ------------------------------------------------------------------------------- the jobs

    @Test
    public void job2AccountLogin() {
        // The last argument sets the user type the server reports, which the login listener
        // receives as userType; the third is the account's phone.
        String uid = SdkServer.addAccount("alice", "pw1", "", 0);
        launchInitialised();
        openLogin(null, true);
        // With both fields empty, pressing go must only show the invalid-name toast.
        press("x_login_go");
        assertEquals(str("x_register_invalid_name_tip"), ShadowToast.getTextOfLatestToast());
        loginAs("alice", "wrong");
        // A wrong password logs error code 3 and shows the server's message as a toast.
        untilLogged("login fail.\terror code:\t3");
        assertTrue(ShadowToast.showedToast("密码错误"));
        loginAs("alice", "pw1");
        // Waiting on the game data submit lets the whole post-login chain finish; the server then
        // holds the submit, with roleID test123.
        untilLogged("submit game data success");
        assertTrue(logged("login suc:id=" + uid + ";name=alice"));
        assertEquals("test123", SdkServer.lastSubmit().get("roleID"));
        // After a successful login the login screen finishes itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void job3OneKeyRegistration() throws Exception {
        launchInitialised();
        openLogin(null, true);
        // One-key registration creates the account and moves straight on to the real-name screen.
        press("x_login_faststart");
        until("x_realname_auth");
        SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        // The toast text is the account prefix and name, a newline, then the password prefix and
        // password, all from resources.
        String shown = str("x_fastlogin_accout") + user.getUsername() + "\n" + str("x_fastlogin_pwd") + user.getPassword();
        assertTrue(ShadowToast.showedToast(shown));
        // The same text plus a newline must be in <package>_accounts.txt under the public
        // Documents folder, which is why openLogin grants storage here.
        File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                activity.getPackageName() + "_accounts.txt");
        assertTrue(new String(Files.readAllBytes(kept.toPath()), "UTF-8").contains(shown + "\n"));
        // Closing the real-name screen skips it, and the login still completes.
        press("x_realname_close");
        untilLogged("login suc:id=" + user.getId() + ";name=" + user.getUsername());
        // The generated password is kept with the saved account, so a later login can use it.
        assertEquals(user.getPassword(), DataManager.getInstance().getLastLoginedUser(activity).getPassword());
    }

    @Test
    public void job4RegisterByUserNameThenBindPhone() {
        launchInitialised();
        openLogin(null, true);
        press("x_login_register");
        // Switches from phone registration to user-name registration.
        press("x_registerphone_jump");
        type("x_register_name", "bob");
        type("x_register_pwd", "pw2");
        press("x_register_user_go");
        until("x_bindphone_view");
        assertTrue(ShadowToast.showedToast(str("x_register_suc")));
        // A user-name account has type name "1"; after the phone is bound, the saved account has
        // "2".
        assertEquals("1", DataManager.getInstance().getCurrLoginedUser().getTypeName());
        type("x_bindphone_phonenum", "13800000001");
        press("x_bind_phone_send");
        String code = sms("13800000001");
        // A code certain to differ from the real one: 111111 when the server sent 000000,
        // otherwise 000000. The first bind must fail.
        type("x_bind_phone_code", "000000".equals(code) ? "111111" : "000000");
        press("x_bindphone_go");
        untilToast(str("x_bind_fail"));
        type("x_bindphone_phonenum", "13800000001");
        type("x_bind_phone_code", code);
        press("x_bindphone_go");
        until("x_realname_auth");
        assertTrue(ShadowToast.showedToast(str("x_bind_suc")));
        press("x_realname_close");
        untilLogged("login suc:id=100001;name=bob");
        assertEquals("2", DataManager.getInstance().getLastLoginedUser(activity).getTypeName());
    }

    @Test
    public void job5RegisterByPhoneWithSmsCode() {
        launchInitialised();
        // Storage is denied here, so the login screen shows the storage tip toast.
        openLogin(null, false);
        assertTrue(ShadowToast.showedToast(str("x_pm_store_tip")));
        press("x_login_register");
        // Seven digits fail the phone check, and no code is sent.
        type("x_register_phone_number", "1380000");
        press("x_register_phone_send");
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        type("x_register_phone_number", "13800000002");
        press("x_register_phone_send");
        // The send button stays disabled while its countdown runs.
        assertFalse(v("x_register_phone_send").isEnabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches a two-digit count starting with 5 followed by the x_left_secs text
                // formatted with an empty string, so 50 to 59 pass. The resource text is part of
                // the regex, so any regex characters in it are treated as such.
                return text("x_register_phone_send").matches("5\\d" + String.format(str("x_left_secs"), ""));
            }
        });
        type("x_register_phone_code", sms("13800000002"));
        type("x_register_phone_pwd", "pw3");
        press("x_register_phone_go");
        until("x_realname_auth");
        assertTrue(ShadowToast.showedToast(str("x_register_suc")));
        press("x_realname_close");
        untilLogged("login suc:id=100001;name=13800000002");
    }

    @Test
    public void job6FindPassword() {
        // carol's phone is 13800000003, the only number the reset below can find.
        String uid = SdkServer.addAccount("carol", "old", "13800000003", 0);
        launchInitialised();
        openLogin(null, true);
        press("x_login_findpwd");
        press("x_findpwd_helpfind");
        // The three help fields, joined with spaces, must equal this text exactly.
        assertEquals("http://127.0.0.1:18686/ 400-000-0000 10000", text("x_findpwd_help_website") + " "
                + text("x_findpwd_help_phone") + " " + text("x_findpwd_help_qq"));
        press("findpwd_help_back");
        press("x_findpwd_phonefind");
        type("x_findpwd_phone_num", "13900000009");
        // A phone with no account fails verification with a toast, and the step-two view never
        // shows.
        press("x_findpwd_phoneone_go");
        untilToast(str("x_verify_fail"));
        // Goes back and reopens find-password, so the second try starts from the phone step again.
        press("x_registerphone_back");
        press("x_login_findpwd");
        press("x_findpwd_phonefind");
        type("x_findpwd_phone_num", "13800000003");
        press("x_findpwd_phoneone_go");
        until("x_findpwd_phone_viewtwo");
        type("x_findpwd_phone_code", sms("13800000003"));
        type("x_findpwd_phone_pwd", "new");
        // A successful reset toasts and returns to the login view, where the new password must
        // work.
        press("x_findpwd_phonetwo_go");
        untilToast(str("x_resetpwd_suc"));
        until("x_login_view");
        loginAs("carol", "new");
        untilLogged("login suc:id=" + uid + ";name=carol");
    }

    @Test
    public void job7RealNameAuthentication() {
        String uid = SdkServer.addAccount("dave", "pw4", "", 1);
        launchInitialised();
        openLogin(game, true);
        loginAs("dave", "pw4");
        until("x_realname_auth");
        type("x_realname_name", "张三");
        // Seventeen digits, one short of 18, must give the failure dialog.
        type("x_realname_identify", "11010119900101001");
        press("x_realname_go");
        assertEquals(str("x_real_auth_fail"), answerDialog());
        // Someone who turned 30 yesterday passes. The dialog shows the eight-to-eighteen text, and
        // the game then hears success with user type 0 and an empty hid.
        type("x_realname_identify", idCard(30));
        press("x_realname_go");
        assertEquals(str("x_real_eight_eighteen"), answerDialog());
        untilHeard(1);
        assertEquals("ok " + uid + " dave " + SdkServer.token(uid) + " 0 ", heard.get(0));
        // The server's stored user type changes from 1 to 0 after real-name data is accepted.
        assertEquals(0, SdkServer.userType(uid));
    }

    @Test
    public void job8SavedAccounts() {
        String erin = SdkServer.addAccount("erin", "pwE", "", 0);
        String fred = SdkServer.addAccount("fred", "pwF", "", 0);
        launchInitialised();
        // Two accounts are saved with fred last, so fred fills the fields when the login screen
        // opens.
        DataManager.getInstance().addLoginedUser(activity, erin, "1", "erin", "pwE", SdkServer.token(erin), 0, true);
        DataManager.getInstance().addLoginedUser(activity, fred, "1", "fred", "pwF", SdkServer.token(fred), 0, true);
        XPlatform.getInstance().logout();
        openLogin(null, true);
        assertEquals("fred pwF", text("x_login_username") + " " + text("x_login_userpwd"));
        press("x_login_accountlist_img");
        // The account list is a DialogFragment tagged UserListDialog; its ListView needs
        // populateItems before row clicks work.
        ListView list = (ListView) fragment(login, "UserListDialog").getDialog()
                .findViewById(ResourceUtils.getResourceID(login, "R.id.x_userlist"));
        shadowOf(list).populateItems();
        // Row 1 is erin, since the most recently saved account sits at row 0.
        shadowOf(list).performItemClick(1);
        assertEquals("erin pwE", text("x_login_username") + " " + text("x_login_userpwd"));
        press("x_login_accountlist_img");
        Dialog dialog = fragment(login, "UserListDialog").getDialog();
        list = (ListView) dialog.findViewById(ResourceUtils.getResourceID(login, "R.id.x_userlist"));
        // Puts the list into remove mode, which gives each row a delete button.
        dialog.findViewById(ResourceUtils.getResourceID(login, "R.id.x_userlist_remove")).performClick();
        shadowOf(list).populateItems();
        // Deleting erin's row leaves the fields on fred and one saved account.
        list.getChildAt(1).findViewById(ResourceUtils.getResourceID(login, "R.id.x_del_button")).performClick();
        assertEquals("fred pwF", text("x_login_username") + " " + text("x_login_userpwd"));
        assertEquals(1, DataManager.getInstance().getAllLoginedUsersWithoutSdk(login).size());
        loginAs("fred", "pwF");
        untilLogged("login suc:id=" + fred + ";name=fred");
    }

    @Test
    public void job9AutoLoginOnTheNextStart() throws Exception {
        String uid = SdkServer.addAccount("gina", "pw5", "", 0);
        launchInitialised();
        openLogin(null, true);
        loginAs("gina", "pw5");
        untilLogged("login suc:id=" + uid + ";name=gina");
        // The destroyed activity, the reset singletons and the cleared log stand for a new process
        // start. Saved accounts stay, and lines from the first login cannot satisfy the checks
        // below.
        controller.pause().stop().destroy();
        resetSingletons();
        ShadowLog.clear();
        launchInitialised();
        activity.findViewById(ResourceUtils.getResourceID(activity, "R.id.button_login")).performClick();
        // On the next start the login button shows the auto-login dialog with the saved user's
        // name.
        DialogFragment dialog = fragment(activity, "AutoLoginDialog");
        assertEquals("gina", ((TextView) dialog.getDialog().findViewById(
                ResourceUtils.getResourceID(activity, "R.id.x_autologin_username"))).getText().toString());
        ((AutoLoginDialog) dialog).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the clock on by the dialog's 2.5 s, so the automatic login fires
                // without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
                return logged("submit game data success");
            }
        });
        assertTrue(logged("login suc:id=" + uid + ";name=gina"));
        assertTrue(ShadowToast.showedToast(str("x_login_suc")));
        // No LoginActivity was started: the whole login ran from the dialog.
        assertNull(nextStarted());
    }

    @Test
    public void job10SubmitGameData() {
        SdkServer.addAccount("hank", "pw6", "", 0);
        launchInitialised();
        final List<Integer> answers = new CopyOnWriteArrayList<Integer>();
        ISDKListener listener = new ISDKListener() {
            public void onSuccess() {
                answers.add(0);
            }

            public void onFailed(int code) {
                answers.add(code);
            }
        };
        GameUserData data = new GameUserData();
        data.setOpType(3);
        data.setRoleID("r9");
        data.setRoleLevel("100");
        // Before any login the submit fails at once with code 2; the assertion on the next line
        // reads it with no waiting.
        XPlatform.getInstance().submitGameData(activity, data, listener);
        assertEquals("[2]", answers.toString());
        openLogin(null, true);
        loginAs("hank", "pw6");
        untilLogged("submit game data success");
        // After login the same submit succeeds later on, so the test waits for the second answer.
        XPlatform.getInstance().submitGameData(activity, data, listener);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() == 2;
            }
        });
        assertEquals("[2, 0]", answers.toString());
        assertEquals("3 r9 100", SdkServer.lastSubmit().get("opType") + " " + SdkServer.lastSubmit().get("roleID")
                + " " + SdkServer.lastSubmit().get("roleLevel"));
    }

    @Test
    public void job11LogoutAndSwitchAccount() {
        String uid = SdkServer.addAccount("ivan", "pw7", "", 0);
        launchInitialised();
        openLogin(null, true);
        loginAs("ivan", "pw7");
        untilLogged("login suc:id=" + uid + ";name=ivan");
        // A login shows the float window's button; a logout removes it.
        assertNotNull(floatItem("x_btn"));
        XPlatform.getInstance().logout();
        assertTrue(logged("logout success"));
        assertNull(floatItem("x_btn"));
        // Cleared so the second login's success line is new, not the first one's.
        ShadowLog.clear();
        openLogin(null, true);
        loginAs("ivan", "pw7");
        untilLogged("login suc:id=" + uid + ";name=ivan");
        View button = floatItem("x_btn");
        // A down and up tap on the float button opens its menu, whose third title item logs out.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.VISIBLE, floatItem("x_xmt_msg").getVisibility());
        floatItem("x_xmt_title3").performClick();
        assertTrue(logged("logout success"));
        assertNull(floatItem("x_btn"));
        assertNull(DataManager.getInstance().getCurrLoginedUser());
        // Opening login again must still reach the login view after a logout from the float menu.
        openLogin(null, true);
    }

    @Test
    public void job21HeartbeatOfATeenager() {
        // Type 3 users get a hid, and heartbeats go to the server once they log in.
        String uid = SdkServer.addAccount("jill", "pw8", "", 3);
        launchInitialised();
        openLogin(game, true);
        loginAs("jill", "pw8");
        untilHeard(1);
        assertEquals("ok " + uid + " jill " + SdkServer.token(uid) + " 3 " + SdkServer.hid(uid), heard.get(0));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SdkServer.beats(uid) >= 1;
            }
        });
        final String first = SdkManager.getInstance().getHid();
        // The server changes the hid; one manual HeartTask run must bring the SDK's hid to the new
        // value.
        SdkServer.rotateHid();
        new HeartTask().run();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !first.equals(SdkManager.getInstance().getHid())
                        && SdkServer.hid(uid).equals(SdkManager.getInstance().getHid());
            }
        });
        // Two beats in all: the first one waited for above and the manual run.
        assertEquals(2, SdkServer.beats(uid));
    }

    // ------------------------------------------------------------------------------- the rules

    @Test
    public void signCoversEveryFieldButSignInKeyOrder() throws Exception {
        // The expected string is the fields in key order, with sign dropped, a null value as empty
        // and the key appended: "extra=&name=a b&time=1KEY". The Jing variant is the same digest
        // in upper case.
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", "1");
        params.put("name", "a b");
        params.put("extra", null);
        params.put("sign", "old");
        String expected = com.xxx.sdk.core.utils.EncryptUtils.md5("extra=&name=a b&time=1KEY");
        assertEquals(expected, GUtils.md5Sign(params, "KEY"));
        assertEquals(expected.toUpperCase(), GUtils.md5SignForJing(params, "KEY"));
        params.put("time", "2");
        // Changing any field changes the signature.
        assertFalse(expected.equals(GUtils.md5Sign(params, "KEY")));
    }

    @Test
    public void phoneCheckFlagsAllButElevenDigitMobileNumbers() {
        // checkPhone returns true for a rejected number, so valid eleven-digit numbers give false.
        assertFalse(ToolsUtil.checkPhone("13800000000"));
        assertFalse(ToolsUtil.checkPhone("19912345678"));
        // Null, empty, ten or twelve digits, a 12 prefix, a letter and a leading space are each
        // rejected.
        for (String bad : new String[]{null, "", "1380000000", "138000000000", "12800000000", "1380000000a", " 13800000000"}) {
            assertTrue(bad, ToolsUtil.checkPhone(bad));
        }
    }

    @Test
    public void savedAccountsKeepTheLastFirstOutliveTheProcessAndFallBackOnRemoval() throws Exception {
        launchInitialised();
        DataManager data = DataManager.getInstance();
        data.addLoginedUser(activity, "1", "1", "ann", "p1", "t1", 0, true);
        data.addLoginedUser(activity, "2", "1", "ben", "p2", "t2", 0, true);
        data.addLoginedUser(activity, "3", "2", "cat", "p3", "t3", 0, false);
        // Saving ann again with a new password and token replaces the earlier entry and makes ann
        // current again.
        data.addLoginedUser(activity, "1", "1", "ann", "p1b", "t1b", 0, true);
        // Reset between saving and reading, so the order and data below come from storage, not
        // memory.
        resetSingletons();
        data = DataManager.getInstance();
        StringBuilder order = new StringBuilder();
        for (SimpleUser u : data.getAllLoginedUsersWithoutSdk(activity)) {
            order.append(u.getUsername()).append(u.isCurrSelected() ? "* " : " ");
        }
        // The order is ann, ben, cat, and only ann is marked current.
        assertEquals("ann* ben cat ", order.toString());
        assertEquals("p1b t1b", data.getLastLoginedUser(activity).getPassword() + " "
                + data.getLastLoginedUser(activity).getToken());
        // Removing the last-logged user falls back to ben.
        data.removeLoginedUser(activity, data.getLastLoginedUser(activity));
        assertEquals("ben", data.getLastLoginedUser(activity).getUsername());
        // Removal matches on id alone, since these users have every other field null; with both
        // removed, no last user is left.
        data.removeLoginedUser(activity, new SimpleUser("3", null, null, null, null));
        data.removeLoginedUser(activity, new SimpleUser("2", null, null, null, null));
        assertNull(data.getLastLoginedUser(activity));
    }

    @Test
    public void underEightIsRefusedWithADialogAfterRealName() {
        String uid = SdkServer.addAccount("kim", "pw9", "", 1);
        launchInitialised();
        openLogin(game, true);
        loginAs("kim", "pw9");
        until("x_realname_auth");
        type("x_realname_name", "李四");
        // Someone who turned 7 yesterday is refused. The dialog shows the under-eight text, the
        // game hears code 202, and the server stores user type 2.
        type("x_realname_identify", idCard(7));
        press("x_realname_go");
        assertEquals(str("x_real_eight"), answerDialog());
        untilHeard(1);
        assertEquals("fail 202 根据文化部要求8岁以下不能登录", heard.get(0));
        assertEquals(2, SdkServer.userType(uid));
    }

    @Test
    public void autoLoginHandsOverToTheLoginScreen() throws Exception {
        String lee = SdkServer.addAccount("lee", "pwL", "", 1);
        launchInitialised();
        // A saved type-1 account with a valid token; login goes through the auto-login dialog
        // first.
        DataManager.getInstance().addLoginedUser(activity, lee, "1", "lee", "pwL", SdkServer.token(lee), 1, true);
        // a type-1 user is asked for real-name data
        XPlatform.getInstance().login(game);
        // The dialog hands over to LoginActivity with the real-name view shown and the login view
        // hidden.
        runLogin(awaitStartedLogin());
        assertEquals(View.VISIBLE, v("x_realname_auth").getVisibility());
        assertEquals(View.GONE, v("x_login_view").getVisibility());
        type("x_realname_name", "王五");
        type("x_realname_identify", idCard(40));
        press("x_realname_go");
        answerDialog();
        untilHeard(1);
        assertEquals("ok " + lee + " lee " + SdkServer.token(lee) + " 0 ", heard.get(0));
        // a stale token: the server's reason, then the login screen
        resetSingletons();
        launchInitialised();
        // The same account saved with a token the server rejects; the server's reason is toasted
        // and the login screen opens.
        DataManager.getInstance().addLoginedUser(activity, lee, "1", "lee", "pwL", "stale", 0, true);
        XPlatform.getInstance().login(game);
        runLogin(awaitStartedLogin());
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
        // "change account" while the dialog shows
        resetSingletons();
        launchInitialised();
        // The saved account from the part above makes login show the auto-login dialog again.
        XPlatform.getInstance().login(game);
        DialogFragment dialog = fragment(activity, "AutoLoginDialog");
        dialog.getDialog().findViewById(ResourceUtils.getResourceID(activity, "R.id.x_autologin_changeuser"))
                .performClick();
        // Change account starts LoginActivity at once, without waiting for the dialog's delay.
        runLogin(nextStarted());
        // Three seconds is longer than the dialog's 2.5 s, so a cancelled auto-login would have
        // fired by now. heard still holds only the first part's success, the user name is
        // prefilled, and no user is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, heard.size());
        assertEquals("lee", text("x_login_username"));
        assertNull(DataManager.getInstance().getCurrLoginedUser());
    }
}
