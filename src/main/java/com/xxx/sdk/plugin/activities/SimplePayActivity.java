/*
 * Runs a native payment chooser. onCreate sets up logging and HTTP, parses the order from the
 * launching intent through PayManager, and builds one layout holding pay, coin, help and result
 * panels that slide in and out. All panel changes and results pass through mHandler's message
 * codes: 102 to 106 switch panels and 110 hands an order result to a pay plugin. 111 carries a pay
 * code back and shows the success (108) or failure (109) panel, and 112 broadcasts the final code
 * and coin balance and finishes. doPay routes by the chosen pay type to PayManager, passing
 * mHandler so the plugin can post 111 back. payCode, payed and order are the state shared by
 * messages, back presses and the final broadcast.
 */
package com.xxx.sdk.plugin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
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
import com.xxx.sdk.plugin.widgets.PayListDialog;
import com.xxx.sdk.plugin.widgets.PayListDialog.PayTypeData;
import com.xxx.sdk.widgets.SimpleProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SimplePayActivity extends Activity {

	/**
	 * Each row is {pay type, drawable resource name, string resource name}, and
	 * doGeneratePayTypeData reads all three indexes. Row order sets the order of the choice list,
	 * and the first row that loads becomes the default choice.
	 */
	public static Object[][] payTypes = new Object[][] {
			{ PayPlatformType.ALIPAY, "R.drawable.x_c_zfb",
					"R.string.x_pay_t_alipay" },
			{ PayPlatformType.WEIXIN, "R.drawable.x_c_weixin",
					"R.string.x_pay_t_weixin" },
			{ PayPlatformType.UNION, "R.drawable.x_c_payco",
					"R.string.x_pay_t_union" },
			{ PayPlatformType.XCOIN, "R.drawable.x_c_xmpay",
					"R.string.x_pay_t_xcoin" }, };

	/**
	 * The coin panel's pay button, set in initCoinView. initUI's local of the same name is the
	 * main pay button and does not touch this field.
	 */
	private Button btnPay;

	private LinearLayout payView;
	private LinearLayout coinView;
	private LinearLayout helpView;
	private LinearLayout resultView;
	private LinearLayout resultSucView;
	private LinearLayout resultFailView;

	private LinearLayout currPayTypeView;
	private TextView txtCurrPayType;

	private List<PayListDialog.PayTypeData> payTypeList;
	/**
	 * Null until doGeneratePayTypeData picks its default.
	 */
	private PayTypeData currSelected;
	/**
	 * Result code sent in the 112 broadcast. 0 means paid, both back paths set 2 when there is no
	 * result, and a failed setup sets 1. The starting value of 3 is kept if the activity closes
	 * before any of these.
	 */
	private int payCode = PayStateCode.PAY_UNKNOWN;
	/**
	 * Set by message 111 and cleared by onBackPressed. It decides whether back keeps the received
	 * code or replaces it with cancel.
	 */
	private boolean payed = false; //是否收到了支付结果

	/**
	 * Parsed in onCreate before the UI is built. initGrid and initCoinView read it directly, so a
	 * null order makes setup throw, and the catch in onCreate then reports failure.
	 */
	private PluginPayOrder order;

	private LinearLayout coinEnoughView;
	private TextView coinEnoughNum;
	private LinearLayout coinNotEnoughView;
	private TextView coinNotEnoughNum;

	private SimpleProgressDialog progressDialog;

	/**
	 * Created on the thread that builds the activity, the main thread, so results posted here by
	 * plugins run where views can be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 110:// payment chosen
				// msg.obj must be a PluginOrderResult. It is passed with this activity to
				// PayManager, which calls the matching pay plugin.
				PluginOrderResult result = (PluginOrderResult) msg.obj;
				PayManager.getInstance().callPayPlugin(SimplePayActivity.this, result);
				break;
			case 111:// recieve pay result
				hideProgress();
				// msg.obj must be an Integer pay code, or the cast throws.
				payCode = (Integer) msg.obj;
				payed = true;
				if (payCode == PayStateCode.PAY_SUCCESS) {
					// Coins are price / 100 with integer division. For example, price 650 with 20
					// coins left leaves 14. Only the local order changes, so the 112 broadcast
					// reports the new balance.
					if (currSelected.typeID == PayPlatformType.XCOIN)
						order.setLeftCoin(order.getLeftCoin() - order.getPrice() / 100);
					mHandler.sendEmptyMessage(108);
				} else {
					mHandler.sendEmptyMessage(109);
				}
				break;
			case 102:
				backToView(helpView, payView);
				break;
			case 103:
				goToView(payView, helpView);
				break;
			case 104:
				payView.setVisibility(View.VISIBLE);
				// Sent once by initUI to slide the pay panel in at start.
				payView.startAnimation(leftin);
				break;
			case 105:
				goToView(payView, coinView);
				// The order in msg.obj decides which coin sub-panel and which button action show.
				updateCoinView((PluginPayOrder) msg.obj);
				break;
			case 106:
				backToView(coinView, payView);
				break;
			case 108: // success
				resultFailView.setVisibility(View.GONE);
				resultSucView.setVisibility(View.VISIBLE);
				payView.setVisibility(View.GONE);
				resultView.setVisibility(View.VISIBLE);
				break;
			case 109: // failed
				resultSucView.setVisibility(View.GONE);
				resultFailView.setVisibility(View.VISIBLE);
				payView.setVisibility(View.GONE);
				resultView.setVisibility(View.VISIBLE);
				break;
			case 112:
				// Every exit path ends here. It broadcasts the code and the remaining coins to this
				// app's own receiver, then closes.
				Intent intent = new Intent();
				intent.putExtra("code", payCode);
				// 0 coins is reported when setup failed before an order was parsed.
				intent.putExtra("leftCoin", order == null ? 0 : order.getLeftCoin());
				intent.setAction("android.intent.action.PAY_RESULT_NOTIFY");
				intent.setPackage(getPackageName());
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				sendBroadcast(intent);
				finish();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failure during setup is reported to the game as a failed payment and closes the screen.
		try {
			// Logging and HTTP come first, then the order, since initUI reads the order.
			Log.init(this);
			HttpClient.getInstance().init();
			order = PayManager.getInstance().parseExtraData(this);
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
			payCode = PayStateCode.PAY_FAILED;
			mHandler.sendEmptyMessage(112);
		}

	}

	@Override
	protected void onDestroy() {
		// Undoes the Log and HttpClient setup from onCreate and drops the progress dialog, so it
		// does not outlive the window.
		super.onDestroy();
		Log.destory();
		HttpClient.getInstance().destroy();
		hideProgress();
	}


	private void initUI() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		int layoutId = ResourceUtils.getResourceID(this, "R.layout.x_simple_pay");

		// The views looked up below live in this layout, so it is set first.
		setContentView(layoutId);

		Button btnPay = (Button) ResourceUtils.getView(this, "R.id.x_paybtn2");
		btnPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doPay();
			}
		});

		// Animations load first because every panel switch uses them. The start panel is shown by
		// message 104 rather than inline, so it runs after onCreate returns.
		initAnimations();
		initGrid();
		initCoinView();
		initHelp();
		initResult();

		mHandler.sendEmptyMessage(104);
	}

	@SuppressLint("SetTextI18n")
	private void initGrid() {
		payView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_main2");
		TextView moneyNum = (TextView) ResourceUtils.getView(this, "R.id.x_pay_price");
		DecimalFormat df = new DecimalFormat("#.00");
		// The price is in hundredths, so 1234 shows as ¥12.34.
		moneyNum.setText("¥" + df.format(order.getPrice() / 100.0f));

		txtCurrPayType = (TextView) ResourceUtils.getView(this, "R.id.x_curr_pay_type_name");
		if (txtCurrPayType != null) {
			txtCurrPayType.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			txtCurrPayType.getPaint().setAntiAlias(true);// 抗锯齿
		}

		currPayTypeView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_type2");
		currPayTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doChoose();
			}
		});
		
		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_back2");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back from the pay panel reports cancel.
				payCode = PayStateCode.PAY_CANCEL;
				mHandler.sendEmptyMessage(112);
			}
		});

		// Runs last here because it writes the default choice into txtCurrPayType, which is looked
		// up above.
		doGeneratePayTypeData();
	}
	
	private void initCoinView() {
		coinView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_coin_view");
		coinEnoughView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_coin_pay_enough");
		coinEnoughNum = (TextView) ResourceUtils.getView(this, "R.id.x_req_coin1");
		coinNotEnoughView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_coin_pay_notenough");
		coinNotEnoughNum = (TextView) ResourceUtils.getView(this, "R.id.x_req_coin2");

		TextView leftCoin = (TextView) ResourceUtils.getView(this, "R.id.x_payorder_leftcoin");
		// Shown once at setup. A coin payment changes order but not this text.
		leftCoin.setText("" + order.getLeftCoin());

		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this, "R.id.x_coin_pay_back");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(106);
			}
		});

		btnPay = (Button) ResourceUtils.getView(this, "R.id.x_coin_pay_btn");
	}
	
	private void updateCoinView(PluginPayOrder payData) {
		int leftCoin = payData.getLeftCoin();
		// For example, price 650 needs 6 coins. With 5 left, the not-enough panel shows and the
		// button returns to the pay panel to pick another channel. With 6 or more, the button pays
		// with coins.
		int needCoin = payData.getPrice() / 100;
		if (leftCoin < needCoin) { // 余额不足
			coinEnoughView.setVisibility(View.GONE);
			coinNotEnoughView.setVisibility(View.VISIBLE);
			coinNotEnoughNum.setText("" + needCoin);

			btnPay.setText(ResourceUtils.getString(SimplePayActivity.this,
					"R.string.x_pay_coin_other"));
			// Each call replaces the button's listener, so only the branch taken by the latest
			// call is active.
			btnPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(106);
				}
			});

		} else { // 余额充足
			coinEnoughView.setVisibility(View.VISIBLE);
			coinNotEnoughView.setVisibility(View.GONE);
			coinEnoughNum.setText("" + needCoin);

			btnPay.setText(ResourceUtils.getString(SimplePayActivity.this,
					"R.string.x_pay_coin_btn"));
			btnPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null order is sent as a failed result through 111, which shows the failure
					// panel.
					if (order == null) {
						Log.e("XSDK", "pay data is null");
						Message msg = new Message();
						msg.what = 111;
						msg.obj = PayStateCode.PAY_FAILED;
						mHandler.sendMessage(msg);
					} else {
						// PayManager gets mHandler so the coin result comes back as message 111.
						PayManager.getInstance().payWithCoin(SimplePayActivity.this, order, mHandler);
					}
				}
			});
		}
	}

	private void initHelp() {
		helpView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_help_view");
		TextView contract = (TextView) ResourceUtils.getView(this, "R.id.x_help_contact");
		// The contact line is the localized prefix followed by the contact value from the SDK
		// config.
		contract.setText(ResourceUtils.getString(this, "R.string.x_help_left")
				+ PayManager.getInstance().getSdkConfig().getContractQQ());

		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this, "R.id.x_help_back");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both help controls send 102, sliding from help back to pay.
				mHandler.sendEmptyMessage(102);
			}
		});

		Button btnBack2 = (Button) ResourceUtils.getView(this, "R.id.x_help_back_btn");
		btnBack2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(102);
			}
		});

	}


	private void initResult() {
		resultView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_result");
		resultSucView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_result_suc");
		resultFailView = (LinearLayout) ResourceUtils.getView(this, "R.id.x_result_fail");

		LinearLayout btnBack = (LinearLayout) ResourceUtils.getView(this, "R.id.x_pay_result_back");
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both result controls send 112, broadcasting the code that 111 stored.
				mHandler.sendEmptyMessage(112);
			}
		});

		Button btn = (Button) ResourceUtils.getView(this, "R.id.x_pay_result_btn");
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(112);
			}
		});
	}

	private XAnimationListener animationListener;
	private Animation leftin;
	private Animation leftout;
	private Animation rightin;
	private Animation rightout;

	/**
	 * The four animations share one listener. goToView uses the left pair for forward moves, and
	 * backToView uses the right pair for backward ones.
	 */
	public void initAnimations() {
		animationListener = new XAnimationListener();
		leftin = AnimationUtils.loadAnimation(this, ResourceUtils.getResourceID(this, "R.anim.appear_to_left"));
		leftout = AnimationUtils.loadAnimation(this, ResourceUtils.getResourceID(this, "R.anim.disappear_to_left"));
		rightin = AnimationUtils.loadAnimation(this, ResourceUtils.getResourceID(this, "R.anim.appear_to_right"));
		rightout = AnimationUtils.loadAnimation(this, ResourceUtils.getResourceID(this, "R.anim.disappear_to_right"));

		leftin.setAnimationListener(animationListener);
		leftout.setAnimationListener(animationListener);
		rightin.setAnimationListener(animationListener);
		rightout.setAnimationListener(animationListener);

	}

	/**
	 * Called for the default choice and for each dialog pick. The choice selects the channel in
	 * doPay and decides whether 111 deducts coins.
	 */
	public void updateCurrSelectedPayType(PayTypeData data) {
		currSelected = data;

		txtCurrPayType.setText(currSelected.name);

	}

	private void doChoose() {
		// A new dialog is made on each tap, shown over the same payTypeList.
		PayListDialog dialog = new PayListDialog();
		dialog.setData(payTypeList);
		dialog.setOnSelectListener(new PayListDialog.IPayTypeSelectListener() {

			@Override
			public void onSelect(PayTypeData data) {
				updateCurrSelectedPayType(data);
			}
		});
		dialog.show(getFragmentManager(), "PayListDialog");
	}

	private void doPay() {
		// With no choice only a tip shows. A null order only logs, so the screen stays as it is.
		if (currSelected == null) {
			ResourceUtils.showTip(this, "R.string.x_pay_select_tip");
		} else {
			PluginPayOrder data = order;
			if (data == null) {
				Log.e("XSDK", "pay data is null");
				return;
			}
			switch (currSelected.typeID) {
			case ALIPAY: {
				// Channel calls show progress first, and message 111 hides it when the plugin
				// posts its result.
				showProgress();
				PayManager.getInstance().payWithAlipay(this, data, 1, mHandler);
				break;
			}
			case WEIXIN: {
				showProgress();
				PayManager.getInstance().payWithWeixin(this, data, 1, mHandler);
				break;
			}
			case UNION: {
				showProgress();
				PayManager.getInstance().payWithUpmp(this, data, 1, mHandler);
				break;
			}
			case XCOIN: {
				// Coins are not charged here. Message 105 first opens the coin panel, whose button
				// pays.
				Message msg = new Message();
				msg.what = 105;
				msg.obj = data;
				mHandler.sendMessage(msg);
				break;
			}
			default:
				break;
			}
		}
	}

	@SuppressWarnings("unused")
	private void doScreenAdaptation(GridView grid) {
		// Widths are in dp before scaling. For example, 4 items at density 2.0 give 4 × (67 + 4) ×
		// 2 = 568 px in total and 134 px columns, all in one row.
		int itemWidth = 67; // 每个item宽度
		int itemCount = payTypeList.size(); // item数量
		int allWidth;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）

		// item总宽度
		allWidth = (int) (itemCount * (itemWidth + 4) * density);
		itemWidth = (int) (itemWidth * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		grid.setLayoutParams(params);
		grid.setColumnWidth(itemWidth);
		grid.setHorizontalSpacing(3);
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setNumColumns(itemCount);
	}

	private void goToView(final View from, final View to) {
		// Hiding at once and then animating gives the slide, and forward moves slide to the left.
		from.setVisibility(View.GONE);
		from.startAnimation(leftout);
		to.setVisibility(View.VISIBLE);
		to.startAnimation(leftin);
	}

	private void backToView(final View from, final View to) {
		// Backward moves use the right-hand pair of animations.
		from.setVisibility(View.GONE);
		from.startAnimation(rightout);
		to.setVisibility(View.VISIBLE);
		to.startAnimation(rightin);
	}

	private void doGeneratePayTypeData() {
		if (payTypeList == null) {
			payTypeList = new ArrayList<PayTypeData>();
		}
		payTypeList.clear();

		for (int i = 0; i < payTypes.length; i++) {
			try {
				// Rows with fewer than 2 entries are skipped with a warning. A row of exactly 2
				// throws on index 2, and the catch absorbs it so the other rows still load.
				if (payTypes[i].length < 2) {
					Log.w("XSDK", "pay type not valid in payTypes array.");
				} else {
					PayTypeData item = new PayTypeData(
							(PayPlatformType) payTypes[i][0],
							ResourceUtils.getResourceID(this, payTypes[i][1].toString()),
							ResourceUtils.getString(this, payTypes[i][2].toString()));
					payTypeList.add(item);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The first row that loaded becomes the default, so the pay button works without a pick.
		if (payTypeList.size() > 0) {
			updateCurrSelectedPayType(payTypeList.get(0));
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("XSDK", "onActivityResult:................");

		// Every activity result, whatever its request code, goes to the union pay plugin. The cast
		// expects getPayPlugin(UNION) to return a UnionPayPlugin.
		UnionPayPlugin unionPay = (UnionPayPlugin) PayManager.getInstance().getPayPlugin(PayPlatformType.UNION);
		unionPay.handlePayResult(data);
	}

	@Override
	public void onBackPressed() {
		// After a received result, back keeps that code, so a failure stays a failure. Without a
		// result it reports cancel. Both paths then close through 112.
		if (payed)
		{
			payed = false;
			mHandler.sendEmptyMessage(112);
		}
		else
		{
			payCode = PayStateCode.PAY_CANCEL;
			mHandler.sendEmptyMessage(112);
		}
	}

	private void showProgress() {
		try {
			// Dismissing any open dialog first keeps at most one in the field. Errors are caught,
			// so a dialog failure does not stop the pay call that follows.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			int theme = ResourceUtils.getResourceID(this, "R.style.x_dialog_with_mask");
			progressDialog = new SimpleProgressDialog(this, theme);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgress() {
		// Nulling the field after dismissing makes a second call do nothing.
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
