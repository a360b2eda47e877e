/*
 * Demo screen that drives the SDK through its main flows. onCreate builds an XConfig from the
 * current screen orientation and initializes the platform. It then wires three buttons: login,
 * pay, and a dialog test. A successful login immediately reports a sample role to the SDK, while
 * pay reads the price and product id from two text fields. Lifecycle events (pause, resume,
 * destroy, back press, permission results) are forwarded to the XPlatform singleton, so the SDK's
 * float view and exit flow follow this activity.
 */
package com.xxx.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.data.PayOrder;
import com.xxx.sdk.demo.R;
import com.xxx.sdk.listener.ILogoutListener;
import com.xxx.sdk.listener.ISDKExitListener;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.listener.ISDKPayListener;
import com.xxx.sdk.widgets.RealConfirmDialog;

public class MainActivity extends Activity {

    /**
     * Price text typed by the user; assigned at the end of onCreate and parsed as an int each time
     * pay is clicked.
     */
    private EditText inputprice;

    /**
     * Product id text, passed to the order unchanged, so an empty field yields an empty product
     * id.
     */
    private EditText inputid;

    @Override
    public void onBackPressed() {
        // super is not called, so back press never closes the activity directly; the SDK decides,
        // and only onExit finishes and kills the process.
        XPlatform.getInstance().exit(this, new ISDKExitListener() {

            @Override
            public void onExit() {
                MainActivity.this.finish();
                // 杀死应用进程
                System.exit(0);
            }

            @Override
            public void onCancel() {
                // Cancelling leaves the activity running; nothing besides the log happens.
                android.util.Log.d("cancel", "cancel exit");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The platform hides its float view here, so it is not shown while this screen is in the
        // background.
        XPlatform.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The platform shows the float view again when this screen returns to the foreground.
        XPlatform.getInstance().resume();
    }

    // 发起登录
    private void clickLogin() {
        // On success a toast is shown and sample role data is submitted right away; on failure the
        // SDK's message is shown as a toast.
        XPlatform
                .getInstance()
                .login(new ISDKLoginListener() {

                    @Override
                    public void onSuccess(String sid, String name, String token,
                                          int realAuth, String extension) {

                        Log.d("XSDK", "login suc:id=" + sid + ";name=" + name);
                        Toast.makeText(MainActivity. this, "登录成功", Toast.LENGTH_SHORT)
                                .show();

                        // 上报角色信息
                        GameUserData data = new GameUserData();
                        // Fixed sample values; op type 2 is passed as is and the role fields are
                        // all strings, including level and vip.
                        data.setOpType(2);
                        data.setRoleID("test123");
                        data.setRoleName("张三丰");
                        data.setServerID("12");
                        data.setServerName("决战武当");    // 服务器名字
                        data.setRoleLevel("99");
                        data.setVip("15");
                        // The submit outcome is only logged; login success does not depend on it.
                        XPlatform.getInstance().submitGameData(MainActivity.this, data, new ISDKListener() {
                            @Override
                            public void onSuccess() {
                                Log.d("XSDK", "submit game data success");
                            }

                            @Override
                            public void onFailed(int errorCode) {
                                Log.d("XSDK", "submit game data fail:" + errorCode);
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                        Log.e("XSDK", "login fail.\terror code:\t" + errorCode);
                        Toast.makeText(MainActivity. this, msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }


    private void clickPay() {
        // 构建订单信息
        PayOrder data = new PayOrder();
        try {
            // Empty text, non-digits like "12a" or a value beyond int range like "3000000000"
            // throw NumberFormatException, so the toast appears and no order is sent; "-5" parses
            // and is sent.
            data.setPrice(Integer.parseInt(inputprice.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(MainActivity.this, "价格格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        data.setPayNotifyUrl("http://www.baidu.com");
        data.setProductID(inputid.getText().toString());
        data.setProductName("元宝");
        data.setProductDesc("购买100元宝赠送50元宝");
        data.setExtra("3245345345435345");
        XPlatform.getInstance().pay(MainActivity. this, data, new ISDKPayListener() {

            @Override
            public void onSuccess(String orderID) {
                // The pay callback may arrive off the main thread, so the toast is posted through
                // runOnUiThread in both the success and failure branches.
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainActivity. this, "支付成功", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onFailed(int errorCode, final String msg) {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainActivity. this, "支付失败,msg:" + msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime through ResourceUtils rather than through the
        // generated R field.
        setContentView(ResourceUtils.getResourceID(this, "R.layout.activity_main"));


        Log.d("XSDK", "xsdk init begin...");
        // 演示初始化sdk
        XConfig cfg = new XConfig(
                "YOUR_APP_ID",
                "YOUR_APP_KEY",
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        XConfig.ORIENTATION_LANDSCAPE :
                        XConfig.ORIENTATION_PORTRAIT);

        // Init runs before the buttons are wired; its success and failure are only logged, and the
        // logout listener likewise only logs.
        XPlatform.getInstance().init(MainActivity.this, cfg, new ISDKListener() {
            @Override
            public void onSuccess() {
                Log.d("XSDK", "init sdk suc");
            }

            @Override
            public void onFailed(int errorCode) {
                Log.e("XSDK", "init sdk fail.\terror code:\t" + errorCode);

            }
        }, new ILogoutListener() {
            @Override
            public void onLogout() {
                Log.d("XSDK", "logout success");

            }
        });




        // 登陆按键事件
        Button button_login = (Button) findViewById(ResourceUtils.getResourceID(this, "R.id.button_login"));
        button_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // clickLogin is only reached after onCreate has called init.
                clickLogin();
            }
        });


        // 支付按键事件
        Button button_pay = (Button) findViewById(ResourceUtils.getResourceID(this, "R.id.button_pay"));
        button_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPay();
            }
        });

        Button btn = (Button) findViewById(ResourceUtils.getResourceID(this, "R.id.button_test"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test();
            }
        });

        // These use generated R ids directly; they are assigned after the listeners, which is fine
        // because clicks cannot arrive until onCreate returns.
        inputid = (EditText) findViewById(R.id.input_id);
        inputprice = (EditText) findViewById(R.id.input_price);

    }

    public void test() {
        // dialog is final so the button listener can dismiss the same instance it was attached to.
        final RealConfirmDialog dialog = new RealConfirmDialog(this);
        dialog.setContent(ResourceUtils.getString(this, "R.string.x_real_auth_fail"));
        dialog.setButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first, then the same result is handed to the SDK so its own permission
        // requests can complete.
        XPlatform.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases SDK state after the activity's own teardown.
        XPlatform.getInstance().destroy();
    }

}
