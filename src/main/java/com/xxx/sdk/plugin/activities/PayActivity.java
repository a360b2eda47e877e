/*
 * Shows the payment screen for one order, lets the user pick a channel from a grid, and reports
 * the outcome to the host app through a package-local broadcast before closing. onCreate parses
 * the order from the launch intent and builds every panel at once. Most navigation, selection and
 * result handling then goes through mHandler, keyed by msg.what. The pay, help, coin and result
 * panels are sibling views switched by visibility with slide animations. The fields payCode,
 * payMsg, payed, order and currSelected are shared between click listeners and the handler, and
 * message 112 reads them to build the final broadcast.
 */
package com.xxx.sdk.plugin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.plugin.constants.PluginStateCode.PayStateCode;
import com.xxx.sdk.plugin.data.PluginOrderResult;
import com.xxx.sdk.plugin.data.PluginPayOrder;
import com.xxx.sdk.plugin.listener.XAnimationListener;
import com.xxx.sdk.plugin.pay.upmp.UnionPayPlugin;
import com.xxx.sdk.plugin.service.PayManager;
import com.xxx.sdk.plugin.widgets.GridPayAdapter;
import com.xxx.sdk.plugin.widgets.GridPayAdapter.GridPayTypeData;
import com.xxx.sdk.widgets.SimpleProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付主界面
 *
 */
public class PayActivity extends Activity {

	/**
	 * Loaded in initAnimations; goToView uses the left pair and backToView the right pair, so
	 * forward and backward moves slide in opposite directions.
	 */
	private Animation rightin, rightout, leftin, leftout;
	private XAnimationListener animationListener;
	/**
	 * Sibling panels in one layout; moving between them is done by changing visibility, not by
	 * starting new activities.
	 */
	private LinearLayout payView, helpView, coinView, coinEnoughView,
			coinNotEnoughView;
	private LinearLayout resultView, resultSucView, resultFailView;
	private TextView coinEnoughNum, coinNotEnoughNum;
	/**
	 * Coin-panel confirm button, bound in initCoinView and rewired by updateCoinView for each
	 * order. The main pay button in initUI is a separate local variable with the same name.
	 */
	private Button btnPay;
	private GridPayAdapter payAdapter;
	/**
	 * Channels offered in the grid, filled by doGeneratePayTypeData; message 101 indexes into it
	 * by grid position.
	 */
	private List<GridPayTypeData> payTypeList;
	/**
	 * Channel read by doPay and by the success branch of message 111; set to the Alipay item
	 * during grid setup and replaced on each grid selection.
	 */
	private GridPayTypeData currSelected;
	private PluginPayOrder order;
	private SimpleProgressDialog progressDialog;
	/**
	 * Result code sent in the 112 broadcast; stays PAY_UNKNOWN until a cancel, a failure or
	 * message 111 sets it.
	 */
	private int payCode = PayStateCode.PAY_UNKNOWN;
	private String payMsg = "支付结果";

	/**
	 * Set when message 111 records a result, so that onBackPressed keeps that result instead of
	 * overwriting it with a cancel.
	 */
	private boolean payed = false;
	/**
	 * Dispatches panel changes and payment callbacks by msg.what; the no-argument Handler binds to
	 * the looper of the thread that creates the activity, which is the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 101:
				// msg.obj holds the tapped grid position as text; clearing every item first leaves
				// exactly one checked before the adapter redraws.
				int pos = Integer.valueOf(msg.obj.toString());
				GridPayTypeData item = null;
				for (GridPayTypeData data : payTypeList) {
					data.isChecked = false;
				}
				item = payTypeList.get(pos);
				item.isChecked = true;
				currSelected = item;
				payAdapter.notifyDataSetChanged();
				break;
			case 102:
				// Messages 102 and 103 move back and forth between the pay panel and the help
				// panel.
				backToView(helpView, payView);
				break;
			case 103:
				goToView(payView, helpView);
				break;
			case 104: // 展开动画
				// Posted at the end of initUI, so the pay panel slides in only after every panel
				// has been looked up.
				payView.setVisibility(View.VISIBLE);
				payView.startAnimation(leftin);
				break;
			case 105:
				// Message 105 opens the coin panel for the order in msg.obj; 106 returns to the
				// pay panel.
				goToView(payView, coinView);
				updateCoinView((PluginPayOrder) msg.obj);
				break;
			case 106:
				backToView(coinView, payView);
				break;
			case 108:
				// 成功显示
				resultFailView.setVisibility(View.GONE);
				resultSucView.setVisibility(View.VISIBLE);
				payView.setVisibility(View.GONE);
				resultView.setVisibility(View.VISIBLE);
				break;
			case 109:
				// 失败显示
				resultSucView.setVisibility(View.GONE);
				resultFailView.setVisibility(View.VISIBLE);
				payView.setVisibility(View.GONE);
				resultView.setVisibility(View.VISIBLE);
				break;
			case 110:
				// msg.obj is a PluginOrderResult whose result string is JSON; its reason field
				// becomes the text sent back to the host, then the result is handed to PayManager.
				// On a parse error payMsg keeps its previous value; a missing field gives
				// optString's empty string.
				PluginOrderResult result = (PluginOrderResult) msg.obj;
				try {
					JSONObject jobi = new JSONObject(result.getResult());

					payMsg = jobi.optString("reason");

					Log.e("XSDK", "payreason = " + payMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				PayManager.getInstance().callPayPlugin(PayActivity.this, result);
				break;
			case 111:
				hideProgress();
				// msg.obj is an Integer state code. Storing it and setting payed means a later
				// back press or result-panel button reports this code.
				payCode = (Integer) msg.obj;
				payed = true;
				if (payCode == PayStateCode.PAY_SUCCESS) {
					// 扣除余额
					if (currSelected.typeID == PayPlatformType.XCOIN) {
						order.setLeftCoin(order.getLeftCoin()
								- (order.getPrice() / 100));
					}
					mHandler.sendEmptyMessage(108);
				} else {
					mHandler.sendEmptyMessage(109);
				}
				break;
			case 112:
				// The result goes out as a broadcast limited to this app's package, and
				// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach stopped components; leftCoin falls
				// back to 0 when no order was parsed.
				Intent intent = new Intent();
				intent.putExtra("code", payCode);
				intent.putExtra("leftCoin", order == null ? 0 : order.getLeftCoin());
				intent.putExtra("paymsg",payMsg);
				intent.setAction("android.intent.action.PAY_RESULT_NOTIFY");
				intent.setPackage(getPackageName());
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				sendBroadcast(intent);
				finish();
				break;
			}
		}
	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while parsing the order or building the UI is reported as PAY_FAILED
		// through message 112, so the caller still gets a broadcast and the activity closes.
		try {
			Log.init(this);
			HttpClient.getInstance().init();
			order = PayManager.getInstance().parseExtraData(this);
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
			payCode = PayStateCode.PAY_FAILED;
			mHandler.sendEmptyMessage(112);
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the logger and HTTP client set up in onCreate and dismisses any open progress
		// dialog so it does not outlive the window.
		Log.destory();
		HttpClient.getInstance().destroy();
		hideProgress();
	}

	/**
	 * Needs a parsed order, because initGrid and initCoinView read it; a null order throws here
	 * and ends in the PAY_FAILED path of onCreate.
	 */
	private void initUI() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 跟随传感器方向
		int layoutId = ResourceUtils.getResourceID(this, "R.layout.x_pay");
		setContentView(layoutId);
		// Local main pay button; it starts doPay for whichever channel is selected.
		Button btnPay = (Button) ResourceUtils.getView(this, "R.id.x_paybtn");
		btnPay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doPay();
			}
		});
		initAnimations();
		initGrid();
		initCoinView();
		initHelp();
		initResult();
		mHandler.sendEmptyMessage(104);
	}

	private void initGrid() {
		TextView helpBtn = (TextView) ResourceUtils.getView(this,
				"R.id.x_payhelpabout");
		helpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(103);
			}
		});
		payView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_main");
		// 设置金额小数显示
		TextView moneyNum = (TextView) ResourceUtils.getView(this,
				"R.id.x_payorderinfomsg");
		// Price is held in hundredths and "#.00" always prints two decimals, e.g. 1250 shows as
		// "12.50" followed by the currency string.
		DecimalFormat df = new DecimalFormat("#.00");
		moneyNum.setText(df.format(order.getPrice() / 100.0f)
				+ ResourceUtils.getString(this, "R.string.x_pay_curreny"));
		// 返回按钮
		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_pay_back");
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back from the main panel reports PAY_CANCEL and closes.
				payCode = PayStateCode.PAY_CANCEL;
				mHandler.sendEmptyMessage(112);
			}
		});
		GridView grid = (GridView) ResourceUtils.getView(this,
				"R.id.x_paygridview");
		payTypeList = new ArrayList<GridPayTypeData>();
		payAdapter = new GridPayAdapter(this, payTypeList, mHandler);
		// Must run before doScreenAdaptation, which sizes the grid from the number of items in
		// payTypeList.
		doGeneratePayTypeData();
		doScreenAdaptation(grid);

		grid.setAdapter(payAdapter);
	}

	private void initCoinView() {
		coinView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_pay_coin_view");
		coinEnoughView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_coin_pay_enough");
		coinEnoughNum = (TextView) ResourceUtils.getView(this,
				"R.id.x_req_coin1");
		coinNotEnoughView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_coin_pay_notenough");
		coinNotEnoughNum = (TextView) ResourceUtils.getView(this,
				"R.id.x_req_coin2");
		TextView leftCoin = (TextView) ResourceUtils.getView(this,
				"R.id.x_payorder_leftcoin");
		leftCoin.setText(order.getLeftCoin() + "");
		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_coin_pay_back");
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(106);
			}
		});
		btnPay = (Button) ResourceUtils.getView(this, "R.id.x_coin_pay_btn");

	}

	/**
	 * Chooses between the two blocks by whole coins: a price of 1250 needs 12, so a balance of 11
	 * shows the shortfall and the button only returns to the pay panel, while 12 or more makes the
	 * button start the coin payment.
	 */
	private void updateCoinView(PluginPayOrder payData) {
		int leftCoin = payData.getLeftCoin();
		final int needCoin = payData.getPrice() / 100;
		if (leftCoin < needCoin) {
			coinEnoughView.setVisibility(View.GONE);
			coinNotEnoughView.setVisibility(View.VISIBLE);
			coinNotEnoughNum.setText(needCoin + "");
			btnPay.setText(ResourceUtils.getString(this,
					"R.string.x_pay_coin_other"));
			btnPay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(106);
				}
			});
		} else {
			coinEnoughView.setVisibility(View.VISIBLE);
			coinNotEnoughView.setVisibility(View.GONE);
			coinEnoughNum.setText(needCoin + "");
			btnPay.setText(ResourceUtils.getString(this,
					"R.string.x_pay_coin_btn"));
			btnPay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null order is reported as PAY_FAILED through message 111, the same path a
					// real result takes.
					if (order == null) {
						Log.e("XSDK","pay data is null");
						Message msg = new Message();
						msg.what = 111;
						msg.obj = PayStateCode.PAY_FAILED;
						mHandler.sendMessage(msg);
					} else {
						PayManager.getInstance().payWithCoin(PayActivity.this,
								order, mHandler);
					}

				}
			});
		}

	}

	/**
	 * Help text is a localized prefix plus the contact value from the SDK config; both back
	 * controls return to the pay panel via message 102.
	 */
	private void initHelp() {
		helpView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_help_view");
		TextView contract = (TextView) ResourceUtils.getView(this,
				"R.id.x_help_contact");
		contract.setText(ResourceUtils.getString(this, "R.string.x_help_left")
				+ PayManager.getInstance().getSdkConfig().getContractQQ());
		// 回退按钮
		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_help_back");
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(102);
			}
		});
		Button btnBack2 = (Button) ResourceUtils.getView(this,
				"R.id.x_help_back_btn");
		btnBack2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(102);
			}
		});

	}

	/**
	 * Both result-panel controls send 112, which broadcasts the stored payCode and closes.
	 */
	private void initResult() {
		resultView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_pay_result");
		resultSucView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_result_suc");
		resultFailView = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_result_fail");
		// 回退按钮
		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this,
				"R.id.x_pay_result_back");
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				mHandler.sendEmptyMessage(112);
			}
		});
		Button btn = (Button) ResourceUtils.getView(this,
				"R.id.x_pay_result_btn");
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(112);
			}
		});
	}

	/**
	 * One listener instance is shared by all four animations.
	 */
	public void initAnimations() {
		animationListener = new XAnimationListener();
		leftin = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, "R.anim.appear_to_left"));
		leftout = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, "R.anim.disappear_to_left"));
		rightin = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, "R.anim.appear_to_right"));
		rightout = AnimationUtils.loadAnimation(this,
				ResourceUtils.getResourceID(this, "R.anim.disappear_to_right"));

		leftin.setAnimationListener(animationListener);
		leftout.setAnimationListener(animationListener);
		rightin.setAnimationListener(animationListener);
		rightout.setAnimationListener(animationListener);
	}

	/**
	 * Alipay, Weixin and UnionPay show a progress dialog before handing the order and mHandler to
	 * PayManager, and message 111 hides it. Coin payment opens the coin panel instead, and
	 * WEIXINH5 starts without a dialog. The third argument is 1 here, while PayForWebActivity
	 * passes 2.
	 */
	private void doPay() {
		if (currSelected == null) {
			ResourceUtils.showTip(this, "R.string.x_pay_select_tip");
		} else {
			PluginPayOrder data = order;
			if (data == null) {
				// 支付订单数据为空
				Log.e("XSDK","pay data is null");
			} else {
				switch (currSelected.typeID) {
				case ALIPAY:
					showProgress();
					PayManager.getInstance().payWithAlipay(this, data, 1,
							mHandler);
					break;
				case WEIXIN:
					showProgress();
					PayManager.getInstance().payWithWeixin(this, data, 1,
							mHandler);
					break;
				case UNION:
					showProgress();
					PayManager.getInstance()
							.payWithUpmp(this, data, 1, mHandler);
					break;
				case XCOIN:
					Message msg = new Message();
					msg.what = 105;
					msg.obj = data;
					mHandler.sendMessage(msg);
					break;
				case WEIXINH5:
					PayManager.getInstance()
							.payWithWxH5(this, data, 1, mHandler);
					break;

				}
			}
		}

	}

	@SuppressLint("WrongConstant")
	private void doScreenAdaptation(GridView grid) {
		// Example: 3 items at density 1.5 give a grid width of (int)(3 × 71 × 1.5) = 319 px and
		// columns of (int)(67 × 1.5) = 100 px; one column per item keeps every channel in a single
		// row.
		int length = 67;// 单个Item的宽度
		int size = payTypeList.size(); // Item个数
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density; // 屏幕密度（1.5 / 1.0 / 0.75）
		int gridviewWidth = (int) (size * (length + 4) * density);// 计算GridView宽度
		int itemWidth = (int) (length * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		grid.setLayoutParams(params); // 重点
		grid.setColumnWidth(itemWidth); // 重点
		grid.setHorizontalSpacing(3); // 间距
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setNumColumns(size); // 重点
	}

	/**
	 * Hides the outgoing panel and shows the incoming one with the leftward pair; backToView
	 * mirrors this with the rightward pair.
	 */
	private void goToView(View out, View in) {
		out.setVisibility(View.GONE);
		out.startAnimation(leftout);
		in.setVisibility(View.VISIBLE);
		in.startAnimation(leftin);
	}

	private void backToView(View out, View in) {
		out.setVisibility(View.GONE);
		out.startAnimation(rightout);
		in.setVisibility(View.VISIBLE);
		in.startAnimation(rightin);
	}

	/**
	 * Builds all five candidate items, then adds those whose digit appears in the payType extra.
	 * List order follows the fixed checks (1, 2, 3, 4, 7), not the string, so "3|1" still puts
	 * Alipay before Weixin. Digit 2 selects the UnionPay item and 3 the Weixin item; an empty or
	 * missing extra falls back to Alipay plus UnionPay.
	 */
	private void doGeneratePayTypeData() {
		// 从启动 Intent 中获取数据，格式如( 1|2|3|7 ) 1:支付宝 2:银联 3:微信 4:平台币 7:微信H5
		String payType = getIntent().getStringExtra("payType");
		Log.e("XSDK","payType="+payType);
		if (payType == null) {
			payType = "";
		}
		GridPayTypeData item1 = new GridPayTypeData();
		item1.typeID = PayPlatformType.ALIPAY;
		item1.imgID = ResourceUtils.getResourceID(this, "R.drawable.x_c_zfb");
		item1.name = ResourceUtils.getString(this, "R.string.x_pay_t_alipay");
		item1.isChecked = true;
		item1.canChecked = true;
		// Alipay starts as the selected channel, matching its isChecked flag.
		currSelected = item1;
		GridPayTypeData item2 = new GridPayTypeData();
		item2.typeID = PayPlatformType.WEIXIN;
		item2.imgID = ResourceUtils.getResourceID(this, "R.drawable.x_c_weixin");
		item2.name = ResourceUtils.getString(this, "R.string.x_pay_t_weixin");
		item2.isChecked = false;
		item2.canChecked = true;
		GridPayTypeData item3 = new GridPayTypeData();
		item3.typeID = PayPlatformType.UNION;
		item3.imgID = ResourceUtils.getResourceID(this, "R.drawable.x_c_payco");
		item3.name = ResourceUtils.getString(this, "R.string.x_pay_t_union");
		item3.isChecked = false;
		item3.canChecked = true;
		GridPayTypeData item4 = new GridPayTypeData();
		item4.typeID = PayPlatformType.XCOIN;
		item4.imgID = ResourceUtils.getResourceID(this, "R.drawable.x_c_xmpay");
		item4.name = ResourceUtils.getString(this, "R.string.x_pay_t_xcoin");
		item4.isChecked = false;
		item4.canChecked = true;
		GridPayTypeData item5 = new GridPayTypeData();
		item5.typeID = PayPlatformType.WEIXINH5;
		item5.imgID = ResourceUtils.getResourceID(this, "R.drawable.x_c_weixin");
		item5.name = ResourceUtils.getString(this, "R.string.x_pay_t_weixin");
		item5.isChecked = false;
		item5.canChecked = true;

		if (payType.contains("1")) {
			payTypeList.add(item1);
		}
		if (payType.contains("2")) {
			payTypeList.add(item3);
		}
		if (payType.contains("3")) {
			payTypeList.add(item2);
		}
		if (payType.contains("4")) {
			payTypeList.add(item4);
		}
		if (payType.contains("7")) {
			payTypeList.add(item5);
		}
		// 默认显示支付宝、云闪付，如果传入空
		if (payType.equals("") || payType == null) {
			payTypeList.add(item1);
			payTypeList.add(item3);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("XSDK","onActivityResult:................");
		UnionPayPlugin unionPay = (UnionPayPlugin) PayManager.getInstance()
				.getPayPlugin(PayPlatformType.UNION);
		unionPay.handlePayResult(data);
	}

	@Override
	public void onBackPressed() {
		// Once a result is recorded, back keeps that payCode and clears payed; before any result
		// it reports PAY_CANCEL. Both branches broadcast through 112 and close.
		if (payed) {
			payed = false;
			mHandler.sendEmptyMessage(112);
		} else {
			payCode = PayStateCode.PAY_CANCEL;
			mHandler.sendEmptyMessage(112);
		}
	}

	/**
	 * Dismisses any earlier dialog first so at most one is referenced; a failure to show is only
	 * logged.
	 */
	private void showProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new SimpleProgressDialog(this,
					ResourceUtils.getResourceID(this,
							"R.style.x_dialog_with_mask"));
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
