/*
 * Checks the rules the pay jobs rest on: how PluginPayOrder reads the payData extra, which pay
 * types the grid shows for a payType extra, that the server refuses coins it does not hold, and
 * how each platform answer becomes a pay listener code. Every test goes through the same steps of
 * launchInitialised, loginPayer, pressPay and open before checking.
 */
package com.xxx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.xxx.sdk.listener.ISDKPayListener;
import com.xxx.sdk.plugin.activities.PayActivity;
import com.xxx.sdk.plugin.activities.PayForWebActivity;
import com.xxx.sdk.plugin.activities.SimplePayActivity;
import com.xxx.sdk.plugin.data.PluginPayOrder;
import com.xxx.sdk.plugin.widgets.GridPayAdapter.GridPayTypeData;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.server.SdkServer;

/** The rules the pay jobs rest on: the pay screens' extras, pay-type list, coin checks, result codes. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest extends PaySupport {

    @Test
    public void payScreensReadTheOrderAndTheServersPayTypesFromPayPluginsExtras() throws Exception {
        launchInitialised();
        // The 3 given to loginPayer comes back as leftCoin; the price stays 650 in hundredths, the
        // product name is 元宝, and roleName is unset.
        String uid = loginPayer(3);
        Intent extras = pressPay("650", "p1");
        PluginPayOrder order = new PluginPayOrder().fromJSON(extras.getStringExtra("payData"));
        assertEquals(Arrays.asList(uid, DataManager.getInstance().getCurrLoginedUser().getToken(), "p1", "元宝", null),
                Arrays.asList(order.getUid(), order.getToken(), order.getProductID(), order.getProductName(),
                        order.getRoleName()));
        assertEquals(Arrays.asList(650, 3, 0), Arrays.asList(order.getPrice(), order.getLeftCoin(), order.getPayType()));
        // fromJSON returns null for text that is not JSON; both screens given such payData finish
        // at once and tell the game code 1.
        assertNull(new PluginPayOrder().fromJSON("not json"));
        for (Class<? extends Activity> screen : Arrays.asList(PayActivity.class, SimplePayActivity.class)) {
            // extras it cannot read: the game is told of a failure and the screen closes
            assertTrue(open(screen, new Intent(extras).putExtra("payData", "not json")).get().isFinishing());
            assertEquals(1, lastResult().getIntExtra("code", -1));
        }

        // Each row is a payType extra followed by the names the grid must show in that order; an
        // empty string gives only alipay and union, and "3,4" gives weixin and xcoin.
        String[][] lists = {{"1,2,3,4", "alipay", "union", "weixin", "xcoin"}, {"", "alipay", "union"},
                {"3,4", "weixin", "xcoin"}};
        for (String[] list : lists) {
            ActivityController<PayActivity> pay = open(PayActivity.class, extras.putExtra("payType", list[0]));
            GridView grid = (GridView) view(pay.get(), "R.id.x_paygridview");
            List<String> names = new ArrayList<String>();
            List<String> expected = new ArrayList<String>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                names.add(((GridPayTypeData) grid.getAdapter().getItem(i)).name);
            }
            for (int i = 1; i < list.length; i++) {
                expected.add(string("R.string.x_pay_t_" + list[i]));
            }
            assertEquals(expected, names);
            pay.pause().stop().destroy();
        }
    }

    /** The server takes coins only from a balance that covers the price, whatever the client thinks. */
    @Test
    public void coinsNotCoveringThePriceOnTheServerAreRefused() {
        launchInitialised();
        String uid = loginPayer(10);
        // The server balance drops below the 6.00 price while the local count stays 10, so the
        // client allows coin pay and only the server can refuse it, with code 1 and no order.
        SdkServer.setCoins(uid, 5); // spent elsewhere since this login
        ActivityController<PayActivity> pay = open(PayActivity.class, pressPay("600", "p1"));
        payWithGridType(pay.get(), 3);
        click(pay.get(), "R.id.x_coin_pay_btn");
        assertEquals("支付失败,msg:平台币余额不足", closeResult(pay));
        assertEquals(1, lastResult().getIntExtra("code", -1));
        assertEquals(5, SdkServer.coins(uid));
        assertEquals(10, DataManager.getInstance().getCoinNum());
        assertNull(SdkServer.lastOrder());
    }

    /**
     * Each platform answer becomes the pay listener's code (0 paid, 1 failed, 3 unknown), here
     * through the web pay screen with the order's type; a paid web order keeps the coin balance.
     */
    @Test
    public void platformAnswersBecomeThePayListenersCodes() throws Exception {
        launchInitialised();
        loginPayer(10);
        // {pay type (PayPlatformType ordinal), platform answer, code the game is told}
        int[][] cases = {{0, 8000, 3}, {0, 4000, 1}, {1, -1, 1}, {2, 0, 1}, {3, 0, 1}, {0, 9000, 0}};
        for (int[] c : cases) {
            Intent extras = pressPay("600", "p1");
            final int[] told = {-1};
            SdkManager.getInstance().setPayListener(new ISDKPayListener() {
                public void onSuccess(String sdkOrderID) {
                    told[0] = 0;
                }

                public void onFailed(int errCode, String desc) {
                    told[0] = errCode;
                }
            });
            if (c[0] == 0) {
                PayTask.setNextResultStatus(String.valueOf(c[1]));
            } else if (c[0] == 1) {
                WXAPIFactory.setNextErrCode(c[1]);
            } else if (c[0] == 2) {
                UPPayAssistEx.setNextPayResult("fail");
            }
            // The payType inside the JSON is rewritten so PayForWebActivity takes that platform's
            // path.
            JSONObject data = new JSONObject(extras.getStringExtra("payData")).put("payType", c[0]);
            ActivityController<PayForWebActivity> pay = open(PayForWebActivity.class,
                    extras.putExtra("payData", data.toString()));
            // The listener fills told later, so the test waits until it leaves -1.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return told[0] != -1;
                }
            });
            assertEquals(c[2], told[0]);
            pay.pause().stop().destroy();
        }
        // None of these web payments changed the local coin count.
        assertEquals(10, DataManager.getInstance().getCoinNum());
    }
}
