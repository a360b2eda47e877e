/*
 * Drives each pay screen from the demo's pay button as a logged-in user would. pressPay returns
 * the intent the button starts, or null when nothing starts; open builds that screen; closeResult,
 * gameToast and lastResult read what the game was told. The Alipay, WeChat and UnionPay classes
 * take their next answer from static setters before each payment. SdkServer is then asked for the
 * last order, its status and coin balances to check the server side.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.xxx.sdk.activities.LoginActivity;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.plugin.activities.PayActivity;
import com.xxx.sdk.plugin.activities.PayForWebActivity;
import com.xxx.sdk.plugin.activities.PayWebviewActivity;
import com.xxx.sdk.plugin.activities.SimplePayActivity;
import com.xxx.sdk.service.DataManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.SdkServer;

/** Jobs 12 to 16: the pay screens, driven from the demo's pay button as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends PaySupport {

    /** Job 12; the SDK still works after the pay screens closed (and destroyed HttpClient and Log). */
    @Test
    public void payScreenTellsTheGameEachPlatformsAnswer() {
        launchInitialised();
        loginPayer(0);
        // The price "600" is in hundredths, so the order line shows 6.00 plus the currency string,
        // and the grid shows four pay types.
        ActivityController<PayActivity> pay = open(PayActivity.class, pressPay("600", "p1"));
        assertEquals(4, ((android.widget.GridView) view(pay.get(), "R.id.x_paygridview")).getChildCount());
        assertEquals("6.00" + string("R.string.x_pay_curreny"), text(pay.get(), "R.id.x_payorderinfomsg"));
        // With no answer set, the Alipay slot fails with an empty message; the result goes to the
        // game's package with code 2, and the server keeps the order at status 1.
        payWithGridType(pay.get(), 0); // Alipay; nobody pays
        assertEquals("支付失败,msg:", closeResult(pay));
        assertEquals(2, lastResult().getIntExtra("code", -1));
        assertEquals(activity.getPackageName(), lastResult().getPackage());
        assertEquals(1, SdkServer.orderStatus(SdkServer.lastOrder().get("orderId")));

        // Error code 0 from WeChat means paid; grid slot 2 is WeChat and the order is stored with
        // pay type 3, while slot 1, UnionPay, is stored with 2.
        WXAPIFactory.setNextErrCode(0);
        pay = open(PayActivity.class, pressPay("600", "p1"));
        payWithGridType(pay.get(), 2);
        assertEquals("支付成功", closeResult(pay));
        assertEquals("3", SdkServer.lastOrder().get("payType"));

        UPPayAssistEx.setNextPayResult("success");
        pay = open(PayActivity.class, pressPay("600", "p1"));
        payWithGridType(pay.get(), 1);
        assertEquals("支付成功", closeResult(pay));
        assertEquals("2", SdkServer.lastOrder().get("payType"));

        final boolean[] submitted = {false};
        XPlatform.getInstance().submitGameData(activity, new GameUserData(), new ISDKListener() {
            public void onSuccess() {
                submitted[0] = true;
            }

            public void onFailed(int errorCode) {
            }
        });
        // The submit runs after the pay screens have closed, and the wait holds until onSuccess
        // sets the flag.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return submitted[0];
            }
        });
    }

    /** Job 12's mistakes: not logged in, no price, empty product id, no pay type to choose. */
    @Test
    public void payMistakesAreHandledAsTheCodeChecksThem() {
        launchInitialised();
        // Without a login, pay shows the login tip and starts LoginActivity instead of a pay
        // screen.
        Intent login = pressPay("600", "p1");
        assertEquals(string("R.string.x_pay_login_tip"), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        loginPayer(0);
        // An empty price starts nothing and toasts a price format error; an empty product id
        // starts nothing and tells the game of the failure.
        assertNull(pressPay("", "p1"));
        assertEquals("价格格式错误", ShadowToast.getTextOfLatestToast());
        assertNull(pressPay("600", ""));
        assertEquals("支付失败,msg:productID can not be empty", gameToast());

        // Emptying the static payTypes leaves the simple pay screen nothing to choose, so its pay
        // button only toasts the select tip and no order is made; finally puts the list back for
        // later tests.
        Object[][] offered = SimplePayActivity.payTypes;
        SimplePayActivity.payTypes = new Object[0][];
        try {
            ActivityController<SimplePayActivity> pay = open(SimplePayActivity.class, pressPay("600", "p1"));
            click(pay.get(), "R.id.x_paybtn2");
            assertEquals(string("R.string.x_pay_select_tip"), ShadowToast.getTextOfLatestToast());
            assertNull(SdkServer.lastOrder());
        } finally {
            SimplePayActivity.payTypes = offered;
        }
    }

    /** Job 13: coins that do not cover the price send the user back; 6 coins cover 6.50. */
    @Test
    public void coinsPayOnlyWhenTheyCoverThePrice() {
        launchInitialised();
        String uid = loginPayer(6);
        // A 7.00 price needs 7 coins; with 6, the coin slot shows 7 required and the button offers
        // another way, which returns to the main pay view instead of paying.
        ActivityController<PayActivity> pay = open(PayActivity.class, pressPay("700", "p1"));
        assertEquals("6", text(pay.get(), "R.id.x_payorder_leftcoin"));
        payWithGridType(pay.get(), 3);
        assertEquals("7", text(pay.get(), "R.id.x_req_coin2"));
        assertEquals(string("R.string.x_pay_coin_other"), text(pay.get(), "R.id.x_coin_pay_btn"));
        click(pay.get(), "R.id.x_coin_pay_btn");
        assertEquals(View.VISIBLE, view(pay.get(), "R.id.x_pay_main").getVisibility());
        // Backing out reports a failure to the game, and no order is made.
        pay.get().onBackPressed();
        assertEquals("支付失败,msg:支付结果", gameToast());
        assertNull(SdkServer.lastOrder());
        pay.pause().stop().destroy();

        // At 6.50 the coin slot asks for 6, which the balance covers; paying leaves 0 coins both
        // on the server and in DataManager.
        pay = open(PayActivity.class, pressPay("650", "p1"));
        payWithGridType(pay.get(), 3);
        assertEquals("6", text(pay.get(), "R.id.x_req_coin1"));
        click(pay.get(), "R.id.x_coin_pay_btn");
        assertEquals("支付成功", closeResult(pay));
        assertEquals(0, SdkServer.coins(uid));
        assertEquals(0, DataManager.getInstance().getCoinNum());
    }

    /**
     * Job 14: the H5 page for the order; on close the order's status decides the game's callback, and
     * a status request that fails is a failure.
     */
    @Test
    public void h5PayLetsTheOrderStatusDecide() {
        // In pay mode 1 the pay button opens PayWebviewActivity on the order's /h5pay page.
        SdkServer.setPayMode(1);
        launchInitialised();
        loginPayer(0);
        // One expected game message per round: round 0 leaves the order unpaid at status 1, round
        // 1 pays it on the server before closing, and round 2 stops the server so the status
        // request fails.
        String[] told = {"支付失败,msg:支付失败 status=1", "支付成功", "支付失败,msg:支付失败 order status failed"};
        for (int round = 0; round < told.length; round++) {
            Intent page = pressPay("600", "p1");
            ActivityController<PayWebviewActivity> web = open(PayWebviewActivity.class, page);
            WebView webView = (WebView) view(web.get(), "R.id.x_h5_webaccount");
            assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/h5pay?orderId=" + page.getStringExtra("orderId")));
            if (round == 1) {
                SdkServer.payOrder(page.getStringExtra("orderId"));
            }
            // Toasts are cleared before closing so gameToast reads only this round's answer; the
            // looper then runs 20 seconds ahead so the work posted after the close gets done.
            ShadowToast.reset();
            click(web.get(), "R.id.x_h5_backgame");
            web.pause().stop().destroy();
            if (round == 2) {
                SdkServer.stop();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals(told[round], gameToast());
        }
    }

    /** Job 15: SimplePayActivity with PayPlugin's extras; the type is chosen in PayListDialog. */
    @Test
    public void simplePayScreenPaysWithTheTypeChosenInTheList() {
        launchInitialised();
        loginPayer(0);
        ActivityController<SimplePayActivity> pay = open(SimplePayActivity.class, pressPay("600", "p1"));
        // x_pay_type2 opens PayListDialog with four rows; picking row 1 selects WeChat, and the
        // pay button then pays through it.
        click(pay.get(), "R.id.x_pay_type2");
        DialogFragment list = (DialogFragment) pay.get().getFragmentManager().findFragmentByTag("PayListDialog");
        ListView rows = (ListView) list.getDialog().findViewById(ResourceUtils.getResourceID(pay.get(), "R.id.x_paylist"));
        assertEquals(4, rows.getCount());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(string("R.string.x_pay_t_weixin"), text(pay.get(), "R.id.x_curr_pay_type_name"));
        WXAPIFactory.setNextErrCode(0);
        click(pay.get(), "R.id.x_paybtn2");
        assertEquals("支付成功", closeResult(pay));
        assertEquals("3", SdkServer.lastOrder().get("payType"));
        assertEquals(activity.getPackageName(), lastResult().getPackage());
    }

    /** Job 16: PayForWebActivity with PayPlugin's extras pays at once with the order's type. */
    @Test
    public void webPayScreenPaysWithTheOrdersType() {
        launchInitialised();
        loginPayer(0);
        // Status 9000 means paid; the web pay screen pays without any touch, finishes, and the
        // order is stored with pay type 1 and order type 2.
        PayTask.setNextResultStatus("9000");
        final ActivityController<PayForWebActivity> pay = open(PayForWebActivity.class, pressPay("600", "p1"));
        assertEquals("支付成功", gameToast());
        assertTrue(pay.get().isFinishing());
        assertEquals("1", SdkServer.lastOrder().get("payType"));
        assertEquals("2", SdkServer.lastOrder().get("orderType"));
        assertEquals(activity.getPackageName(), lastResult().getPackage());
    }
}
