/*
 * Shows an account-center web page set up as GiftCenterActivity does: URL and title come from the
 * Intent extras, progress follows page loads, alerts become tips, and back walks WebView history
 * before closing. Its JavaScript bridge, registered as "platform", also lets the page start a coin
 * purchase, log out, request an SMS code and copy text. A purchase runs from payForCoin, which
 * parses a comma-separated string, to pay. pay checks for a logged-in user, installs a pay
 * listener on SdkManager and hands a PayOrder to PayPlugin. reqUserData sends the current user's
 * ids back into the page by loading a JavaScript URL.
 */
package com.xxx.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.core.web.IJsAlertListener;
import com.xxx.sdk.core.web.IWebPageListener;
import com.xxx.sdk.core.web.SimpleWCClient;
import com.xxx.sdk.core.web.SimpleWVClient;
import com.xxx.sdk.core.web.SimpleWVDownloadListener;
import com.xxx.sdk.data.PayOrder;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.ISDKPayListener;
import com.xxx.sdk.pay.PayPlugin;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;

public class UserCenterActivity extends Activity {
    private String title;
    private String url;

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getResourceID(this, "R.layout.x_usercenter_webview"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        Intent intent = this.getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        Log.d("XSDK", "user center title:" + title + ";url:" + url);
        initWebView();
        initTile();
    }

    private void initWebView() {
        webview = (WebView) ResourceUtils.getView(this, "R.id.x_u_webaccount");
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //不使用缓存：
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        // Exposes JsCallInterface to page scripts as "platform"; of its methods, only the
        // annotated payForCoin, logout, sendSMS and copyToClipboard can be called.
        webview.addJavascriptInterface(new JsCallInterface(), "platform");

        webview.setWebViewClient(new SimpleWVClient(new IWebPageListener() {
            @Override
            public void onPageStarted() {
                SdkManager.getInstance().showProgress(UserCenterActivity.this, false);
            }

            @Override
            public void onPageFinished() {
                SdkManager.getInstance().hideProgress();
            }
        }));
        webview.setWebChromeClient(new SimpleWCClient(new IJsAlertListener() {
            @Override
            public void onJsAlert(String msg, JsResult result) {
                ResourceUtils.showTipStr(UserCenterActivity.this, msg);
                // Confirming releases the page's alert() call so its script can go on.
                result.confirm();
            }
        }));

        webview.setDownloadListener(new SimpleWVDownloadListener(this));

        webview.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkManager.getInstance().hideProgress();
    }

    private void initTile() {
        RelativeLayout titleBar = (RelativeLayout) ResourceUtils.getView(this, "R.id.x_u_titlebar");
        titleBar.setVisibility(View.VISIBLE);

        TextView title_tv = (TextView) ResourceUtils.getView(this, "R.id.x_u_title");
        title_tv.setText(title);
        LinearLayout back = (LinearLayout) ResourceUtils.getView(this, "R.id.x_u_back");
        LinearLayout backGame = (LinearLayout) ResourceUtils.getView(this, "R.id.x_u_backgame");
        //bind listeners
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back unwinds in-page history first and closes the activity only when nothing is
                // left to go back to.
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finishPage();
                }
            }
        });
        backGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        });

    }

    private void finishPage() {
        this.finish();
    }

    private void pay(int payType, String productID, float price, int coinNum) {

        // With no logged-in user only a tip is shown: no progress, listener or order is set up.
        if (DataManager.getInstance().getCurrLoginedUser() == null) {
            ResourceUtils.showTip(this, "R.string.x_pay_login_tip");
        } else {

            SdkManager.getInstance().showProgress(UserCenterActivity.this, true);
            // This listener replaces whatever SdkManager held before; both callbacks post their
            // messages through runOnUiThread, so they work whatever thread calls them.
            SdkManager.getInstance().setPayListener(new ISDKPayListener() {
                @Override
                public void onSuccess(String content) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResourceUtils.showTip(UserCenterActivity.this, "R.string.x_pay_suc");
                        }
                    });

                }

                @Override
                public void onFailed(int code, final String msg) {
                    Log.d("XSDK", "pay failed. msg:" + msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            (Toast.makeText(UserCenterActivity.this, msg, Toast.LENGTH_SHORT)).show();
                        }
                    });
                }
            });

            // Math.round turns yuan into whole cents; with the documented example, a price of
            // 128.0 becomes 12800.
            PayOrder order = new PayOrder();
            // price is given in yuan, the order takes cents
            order.setPrice(Math.round(100 * price));
            order.setProductID(productID);

            // Both resource strings are format patterns filled with coinNum as their one argument.
            String productName = String.format(ResourceUtils.getString(this, "R.string.x_xcoin_product_name"), coinNum);
            String productDesc = String.format(ResourceUtils.getString(this, "R.string.x_xcoin_product_desc"), coinNum);
            order.setProductName(productName);
            order.setProductDesc(productDesc);
            // The coin count travels as the order's extra string, for example "100".
            order.setExtra("" + coinNum);
            order.setPayNotifyUrl("none");
            // payType is used as an ordinal of PayPlatformType, so a value outside its range
            // throws ArrayIndexOutOfBoundsException, which the catch in payForCoin absorbs.
            PayPlugin.getInstance().pay(this, order, 2, PayPlatformType.values()[payType]);

        }
    }

    /**
     * Passes the game id, user id and token of the logged-in user to the page's reqUserData js method.
     */
    public void reqUserData() {
        // The game id is read before the login check, so the SDK config and its game config must
        // already be set even when no user is logged in.
        String gameId = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        // With no logged-in user the page gets nothing back; the case is only logged.
        if (user == null) {
            Log.d("XSDK", "curr user is not logined. user is null");
        } else {
            String uid = user.getId();
            String token = user.getToken();
            webview.loadUrl(GUtils.generateJsMethodUrl("reqUserData", gameId, uid, token));
        }
    }

    /**
     * 网页js与SDK通信接口.
     */
    public class JsCallInterface {

        /**
         * 参数为字符串形式：
         * 支付类型，参见PayPlatformType
         * 道具ID
         * 价格
         * 数量，即游戏币数量
         * 例子: "3,yb_128,128.0,100"
         *
         * @param params
         */
        @JavascriptInterface
        public void payForCoin(String params) {
            Log.d("XSDK", "now to pay for coin.params:" + params);
            try {
                // The example "3,yb_128,128.0,100" gives payType 3, productID "yb_128", price
                // 128.0 and coinNum 100. Fewer than four fields throw
                // ArrayIndexOutOfBoundsException, non-numeric fields throw NumberFormatException,
                // and null params throws NullPointerException. All of these are caught below, so
                // the page gets no error back; fields after the fourth are ignored.
                String[] ps = params.split(",");
                int payType = Integer.valueOf(ps[0]);
                String productID = ps[1];
                float price = Float.valueOf(ps[2]);
                int coinNum = Integer.valueOf(ps[3]);
                pay(payType, productID, price, coinNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void logout() {
            try {
                // The activity closes only if logout returns without throwing.
                SdkManager.getInstance().logout();
                UserCenterActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * for send phone sms.
         *
         * @param phoneNum
         */
        @JavascriptInterface
        public void sendSMS(String phoneNum) {
            try {
                Log.d("XSDK", "req sms code from web center. phoneNum:" + phoneNum);
                // The number is passed on exactly as the page sent it, and any exception is only
                // printed.
                SdkManager.getInstance().reqSmsCode(phoneNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String content) {
            Log.d("XSDK", "copyToClipboard:" + content);
            GUtils.copyToClipboard(UserCenterActivity.this, content);
            // Unlike the gift page's copy, this confirmation toast uses LENGTH_LONG.
            Toast.makeText(UserCenterActivity.this, ResourceUtils.getString(UserCenterActivity.this, "R.string.x_copy_success"), Toast.LENGTH_LONG).show();
        }
    }
}
