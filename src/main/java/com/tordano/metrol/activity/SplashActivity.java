/*
 * Drives the main card screen. On each resume it takes a user id and token from the launching
 * intent or from storage. It then either shows a cached card balance or runs a sign-in chain,
 * where each step's success callback starts the next: fetch the account's mobile number, check
 * whether it exists, register or log in, reset and initialize the cloud-card SDK, read the pay
 * way, and load bound accounts. The last step broadcasts an action to the card service, whose
 * replies reach RefreshReceiver as status codes that update balance text, animation and error
 * prompts. netHandler carries delayed UI work (vibration pulses, refresh retries, text restores,
 * SDK results) onto the main thread, while a second handler creeps the progress bar forward
 * between fixed milestones. isVibrator, isPause, count and isDeferent are shared between these
 * callbacks and the lifecycle methods.
 */
package com.tordano.metrol.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synenor.metrolpay.R;
import com.evmetix.library.CloudError;
import com.evmetix.library.ObjectStorage;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.InitializationCallback;
import com.evmetix.library.model.Card;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.CheckAccountRequest;
import com.tordano.metrol.RequestModel.LoginRequest;
import com.tordano.metrol.RequestModel.OrderStatusQryReq;
import com.tordano.metrol.RequestModel.QueryRequest;
import com.tordano.metrol.RequestModel.QueryStatusReq;
import com.tordano.metrol.RequestModel.RegisteRequest;
import com.tordano.metrol.RequestModel.VoucherRequest;
import com.tordano.metrol.Utils.Root;
import com.tordano.metrol.Utils.Sha1;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.CardType;
import com.tordano.metrol.config.Config;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.model.CardDetail;
import com.tordano.metrol.model.ErrorCode;
import com.tordano.metrol.model.PhoneInfo;
import com.tordano.metrol.model.QueryCardsResponse;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;
import com.tordano.metrol.service.JDService;
import com.tordano.metrol.view.CBProgressBar;
import com.tordano.metrol.view.WhewView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	/**
	 * Built lazily by showErrorDialog or showTokenError and then reused by both; onStop cancels it
	 * if it is showing.
	 */
	Dialog errorDialog;
	TextView tv_error;
	TextView tv_lasttrans;
	ImageView gzlogo;
	TextView bclogo;
	TextView tv_card;
	TextView tv_card_balance;
	TextView tv_cardtype;
	TextView tv_location;
	TextView tv_city;
	ImageView iv_refresh;
	CBProgressBar cbProgress2;

	/**
	 * Registered in onCreate for the update action and unregistered in onDestroy, so it only
	 * receives while the activity exists.
	 */
	RefreshReceiver receiveBroadCast;

	/**
	 * Labels for the pay-way picker, rebuilt each time change() runs.
	 */
	String[] ways;
	String account;
	String pw;

	WhewView whewView;
	int pw_bg;
	int card_bg;
	ImageView iv;
	List<HashMap<String, Object>> list;
	/**
	 * True when the user id passed in differs from the stored one. It forces the sign-in chain
	 * instead of the cached path and makes initCard clean the cloud card before initialization.
	 */
	boolean isDeferent;
	GlobalAppliction instance = GlobalAppliction.instance;

	// 账户
	String passwd = Sha1.getSHA("123456");
	String userid = "YOUR_USER_ID";
	String token = "YOUR_TOKEN";

	/**
	 * Message codes for netHandler. INIT_CARD and INIT_CARD_ERROR carry SDK results, TITLE,
	 * LOCATION and CARDTYPE restore texts, VIBIRATOR pulses, and UPDATE retries a refresh.
	 */
	private final int INIT_CARD = 2002;
	private final int INIT_CARD_ERROR = 2003;
	private final int TITLE = 1;
	private final int LOCATION = 2;
	private final int CARDTYPE = 3;
	private final int VIBIRATOR = 4;
	private final int UPDATE = 5;
	/**
	 * Counts automatic refresh broadcasts sent by UPDATE while the balance stays low; reset to 0
	 * once a balance of 14 or more arrives.
	 */
	private int count = 0;
	/**
	 * Keeps the 2-second vibration loop alive. It is cleared on pause and on failure statuses, and
	 * checked before scheduling so only one loop runs at a time.
	 */
	boolean isVibrator = false;
	/**
	 * Set in onPause and cleared in onResume; a pulse that fires while paused ends the loop
	 * instead of vibrating.
	 */
	boolean isPause;
	/**
	 * Handles status broadcasts from the card service. Each reply first stops the progress creep
	 * and completes the bar, shows any non-empty balance, and reacts to the status code; it then
	 * checks the stored balance to decide on an automatic refresh.
	 */
	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status becomes -1, which falls to default and only runs the balance check
			// after the switch.
			int status = intent.getIntExtra("status", -1);

			String balance = intent.getStringExtra("balance");

			if (cbProgress2 != null) {
				handler.removeCallbacks(runnable);
				cbProgress2.setProgress(100);
				cbProgress2.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(balance)) {
				setCardInfo(balance);
			}

			// 0 and 4 are successful updates that start the vibration loop; 1 shows the balance
			// and reloads the account list; 2 and 5 are failures that stop the animation and show
			// a retryable error, choosing the network message when no connection is active; 3 only
			// shows the last transaction; 6 always shows a network error and 7 only a toast.
			switch (status) {
			case 0:
				if (whewView != null) {
					whewView.setAnim(true);
				}

				if (tv_error != null) {
					tv_error.setVisibility(View.GONE);
				}

				if (tv_card != null) {
					tv_card.setText(balance);
					Utils.print("update isVibrator--" + isVibrator);
					// The flag guard keeps a second broadcast from starting a parallel loop of
					// pulses.
					if (!isVibrator) {
						isVibrator = true;
						netHandler.sendEmptyMessageDelayed(VIBIRATOR, 2000);
					}
				}

				break;
			case 1:
				if (whewView != null) {
					whewView.setAnim(true);
				}

				if (tv_error != null) {
					tv_error.setVisibility(View.GONE);
				}

				if (tv_card != null) {
					tv_card.setText(balance);
				}
				// Reloading accounts ends by broadcasting another service action, so status 1
				// leads to a further reply.
				queryRequest();

				break;
			case 2:
				isVibrator = false;
				if (cbProgress2 != null) {
					handler.removeCallbacks(runnable);
					cbProgress2.setProgress(100);
					cbProgress2.setVisibility(View.GONE);
				}

				if (whewView != null) {
					whewView.setAnim(false);
				}

				if (!isNetworkConnected(instance)) {
					showErrorDialog("网络异常", ErrorCode.NETWORK_ERROR);
					// Returning here also skips the low-balance check after the switch.
					return;
				}
				showErrorDialog("更新卡信息失败", ErrorCode.UPDATE_FAILED);

				break;
			case 3:
				String lasttrans = intent.getStringExtra("lasttrans");
				if (tv_lasttrans != null) {
					tv_lasttrans.setText(lasttrans);
				}
				break;
			case 4:
				if (cbProgress2 != null) {
					handler.removeCallbacks(runnable);
					cbProgress2.setProgress(100);
					cbProgress2.setVisibility(View.GONE);
				}
				if (whewView != null) {
					whewView.setAnim(true);
				}

				if (tv_error != null) {
					tv_error.setVisibility(View.GONE);
				}

				if (tv_card != null) {
					tv_card.setText(balance);
					Utils.print("apply isVibrator--" + isVibrator);
					if (!isVibrator) {
						isVibrator = true;
						netHandler.sendEmptyMessageDelayed(VIBIRATOR, 2000);
					}
				}

				break;
			case 5:
				// Unlike status 2, the bar is not completed or hidden here; only the creep is
				// stopped.
				isVibrator = false;

				if (cbProgress2 != null) {
					handler.removeCallbacks(runnable);
				}

				if (whewView != null) {
					whewView.setAnim(false);
				}

				if (!isNetworkConnected(instance)) {
					showErrorDialog("网络异常", ErrorCode.NETWORK_ERROR);
					return;
				}

				showErrorDialog("获取卡信息错误", ErrorCode.APPLY_FAILED);

				break;
			case 6:
				showErrorDialog("网络异常", ErrorCode.NETWORK_ERROR);
				break;
			case 7:
				showToast("消费失败，启动更新");
				break;
			default:
				break;
			}

			// The decision uses the application's stored balance rather than the broadcast extra.
			// Below 14 the animation stops and an UPDATE refresh is scheduled 5 seconds later;
			// e.g. "12.50" schedules a retry, while "20" hides the refresh icon and resets count
			// so a later drop gets a fresh set of retries.
			String cardBalance = GlobalAppliction.instance.getCardBalance();

			if (TextUtils.isEmpty(cardBalance)) {
				// 还没有地铁卡
			} else if (Float.valueOf(cardBalance) < 14) {

				whewView.setAnim(false);
				netHandler.sendEmptyMessageDelayed(UPDATE, 5000);

			} else {
				iv_refresh.setVisibility(View.GONE);
				count = 0;
			}
			Utils.print("balance--" + balance);

		}
	}

	/**
	 * Main-thread handler, bound to the looper of the thread that constructs the activity, so SDK
	 * callbacks post here rather than touching views directly. Each message's bundle may hold a
	 * "result" string; empty messages give null.
	 */
	@SuppressLint("HandlerLeak")
	Handler netHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");

			switch (msg.what) {

			// restore the texts switched to English by change2English
			case TITLE:
				tv_city.setText("广州地铁 • 云卡");
				break;
			case LOCATION:
				tv_location.setText("广州");
				break;
			case CARDTYPE:
				tv_cardtype.setText("广州地铁");
				break;
			case VIBIRATOR:
				// A pulse queued before onPause ends the loop here, so onResume must set
				// isVibrator again to restart it.
				if (isPause) {
					isVibrator = false;
					return;
				}
				// Vibrates 15 ms, then requeues itself 2 seconds later only while isVibrator stays
				// true; the single pulse sent from onCreate runs once because the flag is still
				// false then.
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(15);
				if (isVibrator) {
					netHandler.sendEmptyMessageDelayed(VIBIRATOR, 2000);
				}

				break;
			case UPDATE:

				// count runs from 0 to 10 here, so at most 11 refresh broadcasts are sent in a
				// row; each reply that still shows a low balance schedules the next one.
				if (count <= 10) {

					Intent updateintent = new Intent("com.synenor.service");
					updateintent.putExtra("actiontype", 6);
					sendBroadcast(updateintent);
					count++;
					return;
				}
				break;
			// Fired after SDK initialization; the bar moves to 80 and a non-empty card list
			// continues the chain with queryInfoRequest.
			case INIT_CARD:
				cbProgress2.setProgress(80);
				result = data.getString("result");
				Utils.print("result--" + result);

				if (TextUtils.isEmpty(result)) {
					showToast("通讯异常");

				} else {
					queryInfoRequest();

				}
				break;

			case INIT_CARD_ERROR:
				result = data.getString("result");
				// Only a non-empty message produces the toast and the retryable SDK error prompt.
				if (!TextUtils.isEmpty(result)) {
					showToast(result);
					showErrorDialog("云卡初始化错误", ErrorCode.SDKINIT_ERROR);
				}

				break;

			default:
				break;
			}

		}
	};

	/**
	 * Registers the status receiver with the service permission, so only senders holding
	 * JDService.PERMISSION can deliver to it. It sets the bar's range to 100, queues one vibration
	 * pulse and starts the 1-second progress creep before initUI looks up views. Sign-in itself
	 * waits for onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_1);
		receiveBroadCast = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.metropay.update");
		registerReceiver(receiveBroadCast, filter, JDService.PERMISSION, null);
		cbProgress2 = (CBProgressBar) findViewById(R.id.my_progress2);
		cbProgress2.setMax(100);
		netHandler.sendEmptyMessageDelayed(VIBIRATOR, 2000);
		handler.postDelayed(runnable, 1000);
		initUI();


	}

	/**
	 * Chooses between the cached display and a fresh sign-in; runs on every onResume.
	 */
	private void goHome() {
		// Any exception from the root check is ignored and start-up continues.
		try {
			Root root = new Root();
			if (root.isRoot()) {
				showToast("请使用非root手机");
				finish();
				return;
			}
		} catch (Exception e) {
		}
		// Intent extras win over stored values. Each missing one falls back to storage, and if it
		// is still empty a toast is shown and nothing more happens.
		userid = getIntent().getStringExtra("userid");
		token = getIntent().getStringExtra("token");

		if (TextUtils.isEmpty(userid)) {
			userid=getUserId_2();
			if (TextUtils.isEmpty(userid)) {
				showToast("请从官方app启用云卡");
				return;
			}
		}

		if (TextUtils.isEmpty(token)) {
			token=getToken();
			if (TextUtils.isEmpty(token)) {
				showToast("请从官方app启用云卡");
				return;
			}
		}

		// Compared before setUserId overwrites the stored id; swapping these lines would make
		// isDeferent always false.
		isDeferent = !userid.equals(getUserId_2());
		setUserId(userid);
		setToken(token);

		// Marked logged out until either the cached path or queryRequest completes.
		setLoginStatus(false);
		String cardBalance = GlobalAppliction.instance.getCardBalance();

		// Set before branching, so both the cached path and the sign-in chain give the SDK storage
		// the customer id, merchant number and terminal number.
		ObjectStorage.setUserId(instance, getCustomerId());// 账户

		ObjectStorage.setAppId(instance, Config.merchantNum);// 商户号
		ObjectStorage.setTerminal(instance, Config.terminalNo);// 终端号

		// Cached path: the same user with a stored balance skips all network sign-in and shows
		// stored values at once.
		if (!isDeferent && !TextUtils.isEmpty(cardBalance)) {
			cbProgress2.setVisibility(View.GONE);

			setLoginStatus(true);
			String lasttrans = GlobalAppliction.instance.getLastTrans();
			if(tv_lasttrans == null){
				tv_lasttrans = (TextView) this.findViewById(R.id.tv_lasttrans);
			}
			if(!TextUtils.isEmpty(lasttrans)){
				tv_lasttrans.setText(lasttrans);
			}

			Utils.print("cardBalance---" + cardBalance);
			// Zero is excluded. A stored balance such as "9.8" checks for a pending top-up and
			// asks the service to refresh, while "0" or "15" does neither.
			if (Float.valueOf(cardBalance) != 0
					&& Float.valueOf(cardBalance) < 14) {
				checkStatus();

				Intent intent = new Intent("com.synenor.service");
				intent.putExtra("actiontype", 6);
				sendBroadcast(intent);
			}
			initBankCardList();
			tv_card.setText(getCardInfo());
			whewView.setAnim(true);

		} else {

			// Starts the sign-in chain; each step's success callback calls the next.
			getAccount();
		}

	}

	/**
	 * Runs goHome before refreshUI so card state from the cached path is in place when the card
	 * face is drawn. It then clears isPause and restarts the vibration loop only if the card
	 * animation is on and no loop is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		goHome();

		refreshUI();

		isPause = false;
		if (whewView.isAnim()) {
			if (!isVibrator) {
				isVibrator = true;
				netHandler.sendEmptyMessageDelayed(VIBIRATOR, 2000);
			}
		}
	}


	/**
	 * Asks the server whether the metro card has an outstanding charge; a response_detail in the
	 * reply opens the top-up dialog with its flow number, amount and account. Parse failures,
	 * including a missing detail object, are only logged, and errors are ignored.
	 */
	private void checkStatus() {
		QueryStatusReq req = new QueryStatusReq();
		req.cardId = getGZCardNo();
		req.customerId = getCustomerId();
		NetRequestUtils.callNetRequestPost(req.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				Utils.print("正常");
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject detail = jsonObject.getJSONObject("response_detail");
					if (detail != null) {
						showReChargeDialog(detail.getString("rechargeFlowNo"), detail.getString("transferAmount"), detail.getString("accountNo"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(String error) {
			}
		});
	}

	/**
	 * Two-button prompt: the first button only closes it, the second closes it and submits the
	 * top-up with the values from checkStatus.
	 */
	private void showReChargeDialog(final String rechargeFlowNo, final String transferAmount, final String accountNo) {
		showDoubleDialog("提示", "因银行卡余额不足，您尚有一笔交易未完成补扣", "暂不", "补值", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dimissDialog();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dimissDialog();
				reCharge(rechargeFlowNo, transferAmount, accountNo);
			}
		});

	}

	/**
	 * Submits the top-up with a fixed transaction code, action flag "02" and pay channel "1001";
	 * the reply's transferFlowNo is then polled through queryOrderStatus.
	 */
	private void reCharge(String rechargeFlowNo, String transferAmount, String accountNo) {
		VoucherRequest voucherRequest = new VoucherRequest();
		voucherRequest.tranCode = "pay_action_000008";
		voucherRequest.customerId = getCustomerId();
		voucherRequest.accountNo = accountNo;
		voucherRequest.rechargeFlowNo = rechargeFlowNo;
		voucherRequest.actionFlag = "02";
		voucherRequest.transferAmount = transferAmount;
		voucherRequest.payChannel = "1001";

		NetRequestUtils.callNetRequestPost(voucherRequest.getJsonParams(), this, true, new NetRequestLisener() {

			@Override
			public void success(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String transferFlowNo = jsonObject.getString("transferFlowNo");
					queryOrderStatus(transferFlowNo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void error(String error) {
				showToast(error);
			}
		});
	}

	/**
	 * Polls an order. State "0" shows the server message, "1" reports success and asks the service
	 * to refresh the card, and "2" means still pending, so the query is re-sent at once with no
	 * delay until another state or an error arrives. Other states do nothing.
	 */
	private void queryOrderStatus(final String orderId) {
		OrderStatusQryReq req = new OrderStatusQryReq();
		req.orderId = orderId;

		NetRequestUtils.callWXRequestPost(true, req.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject detailObject = jsonObject.getJSONObject("response_detail");
					String state = detailObject.getString("resp_state");
					if (state.equals("0")) {
						showToast(jsonObject.getString("resp_msg"));
						Utils.print(jsonObject.getString("resp_msg"));
					} else if (state.equals("1")) {
						showToast("补值成功");

						Intent intent = new Intent("com.synenor.service");
						intent.putExtra("actiontype", 6);
						sendBroadcast(intent);

					} else if (state.equals("2")) {
						queryOrderStatus(orderId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(String error) {
				showToast(error);
				Utils.print(error);
			}
		});
	}

	/**
	 * Cancels a showing error dialog when the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.cancel();
		}

	}

	/**
	 * Drops the last three digits of the millisecond clock, giving whole seconds; e.g. 12345678 ms
	 * becomes "12345".
	 */
	public String getTimestamp() {
		long timeStamp = new Date().getTime();
		String time = String.valueOf(timeStamp);
		return time.substring(0, time.length() - 3);

	}



	/**
	 * First step of sign-in. Without a network the retryable network error is shown; otherwise the
	 * user id and a seconds timestamp are sent with the token, and the reply's mobile number
	 * becomes the account.
	 */
	public void getAccount() {
		if (!isNetworkConnected(this)) {
			showErrorDialog("网络异常，请保持网络畅通并重试", ErrorCode.NETWORK_ERROR);
		} else {
			Pair<String, String> upair = new Pair<String, String>("userid", userid);
			Pair<String, String> timepair = new Pair<String, String>("timestamp", getTimestamp());
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(upair);
			params.add(timepair);
			NetRequestUtils.callMetroNetRequestPost(token, params, this, false, new NetRequestLisener() {

				@Override
				public void success(String result) {
					cbProgress2.setProgress(25);
					try {
						JSONObject data = new JSONObject(result);
						account = data.getString("mobile");
						// 获取后六位作为登录密码
						passwd = account.substring(5);
						verifyRequest(account);
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without a mobile number is treated like a failed call: the token
						// is taken as expired and the token dialog sends the user back.
						showTokenError("登录信息失效，请返回地铁app重新登录");
					}
				}

				@Override
				public void error(String error) {
					showTokenError("登录信息失效，请返回地铁app重新登录");
				}
			});
		}

	}

	/**
	 * Loads all bound accounts and rebuilds the local card list from scratch, then finishes the
	 * login state and redraws the card.
	 */
	public void queryRequest() {
		QueryRequest request = new QueryRequest();
		request.tranCode = ApiCode.GET_ACCOUNT_LIST;
		request.customerId = getCustomerId();
		request.queryType = "00";
		request.pageFlag = "0";
		request.queryFlag = "1";
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				cbProgress2.setProgress(90);
				Gson gson = new Gson();
				QueryCardsResponse queryCardsResponse = gson.fromJson(result, QueryCardsResponse.class);
				// 清空卡
				clearCards();
				ArrayList<BankInfo> cardnos = new ArrayList<BankInfo>();
				for (CardDetail cardDetail : queryCardsResponse
						.getiUserBindAccountIcoll()) {
					// Rows without an account type are only used when recType is "03": their
					// account number and total balance become the cloud account's values. Other
					// such rows are skipped.
					if (cardDetail.getAccountType() == null) {
						if (cardDetail.getRecType().equals(
								"03")) {
							GlobalAppliction.instance.userInfo
									.setAccountNo(cardDetail.getAccountNo());
							GlobalAppliction.instance.userInfo.setBalance(cardDetail.getTotalBalance());
						}
						continue;
					}
					// Types "10", "30" and "03" are bank cards; only "10" is labeled a savings
					// card, the other two a credit card. Type "60" is the metro card, stored as
					// the user's card. Any other type is ignored.
					if (cardDetail.getAccountType().equals(
							"10")
							|| cardDetail.getAccountType().equals(
									"30")
							|| cardDetail.getAccountType().equals(
									"03")) {
						// 银行卡
						BankInfo bankInfo = new BankInfo();
						bankInfo.setBankName(cardDetail.getBankName());
						bankInfo.setBankNo(cardDetail.getAccountNo());
						bankInfo.setBankType(cardDetail.getAccountType()
								.equals("10") ? "储蓄卡" : "信用卡");
						cardnos.add(bankInfo);
						addCard(0,
								cardDetail.getAccountNo());

					} else if (cardDetail.getAccountType().equals(
							"60")) {
						// 广州地铁卡

						addCard(3,
								cardDetail.getAccountNo());
						GlobalAppliction.instance.userInfo.setGzCard(cardDetail);

					}
				}

				GlobalAppliction.instance.userInfo.setBindcardnos(cardnos);
				String balance = GlobalAppliction.instance.userInfo.getBalance();
				// Only with both a cloud balance and a metro card is the shown balance replaced by
				// their sum; e.g. 10.5 and 3.25 give "¥ 13.75 元".
				if (!TextUtils.isEmpty(balance)) {
					if (hasGZ()) {
						float b1 = Float.valueOf(balance);
						float b2 = Float.valueOf(GlobalAppliction.instance.userInfo.getGzCard().getTotalBalance());
						balance = String.format("¥ %.2f 元", b1 + b2);
						setBalance(balance);
					}
				}
				String lasttrans = GlobalAppliction.instance.getLastTrans();
				if(!TextUtils.isEmpty(lasttrans)){
					tv_lasttrans.setText(lasttrans);
				}
				// With a metro card, pending top-ups are checked. The service is told to refresh
				// (6) when this is the same user and the SDK holds a default card of type "0001";
				// otherwise it gets action 0, which the code logs as a clean. Without a metro card
				// the bar is simply hidden.
				if (hasGZ()) {
					checkStatus();
					Card card = new Card();
					card.setCardType("0001");
					if (!isDeferent && GlobalAppliction.instance.getCloudCard().getDefault(card) != null) {

						Intent intent = new Intent("com.synenor.service");
						intent.putExtra("actiontype", 6);
						sendBroadcast(intent);
					} else {
						Utils.print("clean---");
						Intent intent = new Intent("com.synenor.service");
						intent.putExtra("actiontype", 0);
						sendBroadcast(intent);
					}
				} else {
					if (cbProgress2.getVisibility() == View.VISIBLE)
						cbProgress2.setVisibility(View.GONE);
				}

				// Login is marked done only after a successful list load, so isLogined gates card
				// details and adding cards until here.
				setLoginStatus(true);
				refreshUI();
			}

			@Override
			public void error(String error) {
				showToast(error);
				showErrorDialog(error, ErrorCode.QUERY_ERROR);
			}
		});
	}

	/**
	 * Looks up views, pads the toolbar above the system navigation bar when it has height, and
	 * wires clicks. tv_card is found at the end, so anything using it must run after initUI.
	 */
	private void initUI() {

		int bottomHeight = Utils.getBottomStatusHeight(this);
		RelativeLayout bottom = (RelativeLayout) findViewById(R.id.main_toolbar);
		if (bottomHeight > 0) {
			bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(),
					bottom.getPaddingRight(), bottomHeight);
		}

		tv_lasttrans = (TextView)this.findViewById(R.id.tv_lasttrans);
		tv_cardtype = (TextView) findViewById(R.id.tv_cardtype);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_city = (TextView) findViewById(R.id.tv_city);
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);

		final Animation circle_anim = AnimationUtils.loadAnimation(this,
				R.anim.refresh_rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		circle_anim.setInterpolator(interpolator);

		// Manual refresh: asks the service to refresh and spins the icon.
		iv_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.synenor.service");
				intent.putExtra("actiontype", 6);
				sendBroadcast(intent);
				if (circle_anim != null) {
					iv_refresh.startAnimation(circle_anim); // 开始动画
				}
			}
		});

		if (isLogined()) {
			TextView tv_yun = (TextView) this.findViewById(R.id.textView);
			tv_yun.setTextColor(Color.WHITE);
		}

		whewView = (WhewView) findViewById(R.id.swipe_anim_view);
		iv = (ImageView) this.findViewById(R.id.imageView1);
		// Taps on the card are ignored while the progress bar shows. Without a metro card an
		// activation dialog opens; otherwise a logged-in user goes to the card detail screen.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (cbProgress2.getVisibility() != View.VISIBLE) {
					if (!hasGZ()) {

						showActiveDialog("开通广州地铁手机支付",
								"《地铁云卡业务使用须知》", 3);
					} else {

						if (isLogined()) {
							Intent intent = new Intent(SplashActivity.this,
									CardDetailActivity.class);
							intent.putExtra("cardtype", CardType.GUANGZDT);
							intent.putExtra("cardno", getGZCardNo());
							startActivity(intent);
						}

					}
				}

			}
		});

		gzlogo = (ImageView) this.findViewById(R.id.gzlogo);
		bclogo = (TextView) this.findViewById(R.id.bclogo);
		tv_card = (TextView) this.findViewById(R.id.beizhu);
		bclogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change();
			}
		});

	}

	/**
	 * Picks the card face and pay-way label from the stored pay way: the cloud account gives an
	 * empty label, and anything else shows its name. The metro-card block runs after the bank-card
	 * block, so with both present it clears the add-card prompt.
	 */
	public void refreshUI() {
		String payway = getPayWay();
		Utils.print("payway---" + payway);
		if (payway.equals("云账户")) {
			card_bg = R.drawable.cs_card_bg;
			pw = "";
		} else {
			pw = payway;
			card_bg = R.drawable.pingan_kaban;
		}

		if (isBindBankCard()) {

			TextView textView = ((TextView) this.findViewById(R.id.add_card));
			textView.setText("点击开通广州地铁云卡");
		}

		if (hasGZ()) {
			TextView textView = ((TextView) this.findViewById(R.id.add_card));
			textView.setText(""); // 清
			iv.setBackground(null);
			iv.setImageResource(R.drawable.cs_card_bg);

			gzlogo.setImageResource(R.drawable.cd_card_metro);
			bclogo.setText(pw);
		}

	}


	/**
	 * Bound from the layout. Switches one tapped title to English and queues a message that
	 * restores the Chinese text after 3 seconds; tapping again within that window queues another
	 * restore.
	 */
	public void change2English(View v) {

		switch (v.getId()) {
		case R.id.tv_city:
			tv_city.setText("GZ Metro Mobile Pay");
			netHandler.sendEmptyMessageDelayed(TITLE, 3000);
			break;
		case R.id.tv_location:
			tv_location.setText("GuangZhou");
			netHandler.sendEmptyMessageDelayed(LOCATION, 3000);
			break;
		case R.id.tv_cardtype:
			tv_cardtype.setText("GuangZhou Metro");
			netHandler.sendEmptyMessageDelayed(CARDTYPE, 3000);
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the account's pay way, then continues with queryRequest whenever the call succeeds,
	 * even if the reply cannot be parsed. The literal text "null" is treated as no value. A failed
	 * call only shows a toast, so the chain stops there.
	 */
	public void queryInfoRequest() {
		QueryRequest request = new QueryRequest();
		request.tranCode = ApiCode.ACCOUNT_QUERY;
		request.customerId = getCustomerId();

		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					String tranWay = obj.getString("tranAccount");
					if (!TextUtils.isEmpty(tranWay) && !tranWay.equals("null")) {
						setPayWay(tranWay);
						pw = getPayWay();
						bclogo.setText(pw);
					}
					queryRequest();
				} catch (JSONException e) {
					e.printStackTrace();
					queryRequest();
				}
			}

			@Override
			public void error(String error) {
				showToast(error);
			}
		});

	}

	/**
	 * Unregisters the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiveBroadCast);
	}

	/**
	 * Every tap vibrates 50 ms, even when ignored; taps are ignored while the progress bar shows.
	 * The add button restarts sign-in if not logged in, otherwise it opens card binding.
	 */
	public void clickTab(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(50);
		if (cbProgress2.getVisibility() == View.VISIBLE)
			return;

		switch (v.getId()) {
		case R.id.iv_add:
			if (!isLogined()) {
				getAccount();
			} else {

				starttargetActivity(BindCardComfirmActivity.class, null);
			}
			break;

		case R.id.iv_color:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows a pay-way picker only when a bank card is bound. Each bound card is listed as "银联卡"
	 * plus its last four digits, e.g. a number ending 1234 gives "银联卡 (1234)". pwlength is always
	 * 0, so the array size is the card count, or 1 or 3 from more when the list is empty. A choice
	 * opens card detail for the bound card at the same index.
	 */
	public void change() {
		if (isBindBankCard()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
			builder.setTitle("选择支付方式");
			int pwlength = 0;
			ArrayList<BankInfo> bankinfos = GlobalAppliction.instance.userInfo
					.getBindcards();
			int more = 1;
			if (!GlobalAppliction.instance.isGZMetrol) {
				more = 3;
			} else {
				more = 1;
			}
			if (bankinfos != null && bankinfos.size() > 0) {
				ways = new String[pwlength + bankinfos.size()];

				for (int i = 0; i < bankinfos.size(); i++) {
					BankInfo bankInfo = bankinfos.get(i);
					String type = "银联卡";
					ways[i] = String.format(
							"%s (%s)",
							type,
							bankInfo.getBankNo().substring(
									bankInfo.getBankNo().length() - 4));
				}
			} else {
				ways = new String[pwlength + more];
				ways[0] = "云账户";
				
			}
			builder.setItems(ways, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(SplashActivity.this,
							CardDetailActivity.class);
					intent.putExtra("cardtype", CardType.BANKCARD);

					intent.putExtra("cardno",
							GlobalAppliction.instance.userInfo.getBindcards()
									.get(which).getBankNo());

					intent.putExtra("bankname",
							GlobalAppliction.instance.userInfo.getBindcards()
									.get(which).getBankName());
					startActivity(intent);

				}
			});
			builder.show();

		}

	}

	/**
	 * A different user first cleans the cloud card; initSDK runs whether cleaning succeeds or
	 * fails.
	 */
	public void initCard() {

		if (isDeferent) {
			GlobalAppliction.instance.getCloudCard().clean(
					new CardCallback() {

						@Override
						public void onSuccess(Card card) {
							Utils.print("clean  success---");
							initSDK();
						}

						@Override
						public void onProcess(float progress, String message) {

						}

						@Override
						public void onFinished() {

						}

						@Override
						public void onError(CloudError error, String message) {
							initSDK();
						}
					});
		} else {
			initSDK();
		}

	}

	/**
	 * Initializes the cloud SDK with the customer id as the unique key. Success stores a fixed
	 * card-type list in the application and posts INIT_CARD. An ERR_NOT_UPDATE error updates the
	 * card and initializes again, and any other error posts INIT_CARD_ERROR with its message.
	 * Results go through netHandler so view changes happen in its handleMessage.
	 */
	public void initSDK() {

		GlobalAppliction.instance.cloud
				.Initialization(new InitializationCallback() {

					@Override
					public String getUserUnique() {
						Utils.print("unique---" + getCustomerId());

						return getCustomerId();

					}

					@Override
					public void onSuccess() {
						Utils.print("cloud init success");

						String result = "[{\"area_id\":\"1820dd6e09914decbaee425f13139363\",\"card_type\":\"0001\",\"card_code\":\"0003\",\"area_name\":\"广东省\",\"type_name\":\"HCE云卡\",\"code_name\":\"广州地铁云卡\"},{\"area_id\":\"3d3204c3a6ae4974b5c74c6c5f6dd607\",\"card_type\":\"0001\",\"card_code\":\"0001\",\"area_name\":\"江西省\",\"type_name\":\"HCE云卡\",\"code_name\":\"洪城一卡通\"},{\"area_id\":\"8d44d08750c24cf2b70b4f79b6fbdb9d\",\"card_type\":\"0001\",\"card_code\":\"0002\",\"area_name\":\"江西省\",\"type_name\":\"HCE云卡\",\"code_name\":\"武汉通卡\"}]";
						// The same list is also passed in the message; INIT_CARD only checks that
						// it is non-empty.
						instance.cards = result;

						Message message = new Message();
						message.what = INIT_CARD;
						Bundle b = new Bundle();
						b.putString("result", instance.cards);
						message.setData(b);
						Utils.print("send result");
						netHandler.sendMessage(message);
					}

					@Override
					public void onError(CloudError cloudError, String errorMessage) {

						Utils.print("cloud init error --" + errorMessage);

						if (cloudError == CloudError.ERR_NOT_UPDATE) {
							updateCard();
						} else {
							Message message = new Message();
							message.what = INIT_CARD_ERROR;
							Bundle b = new Bundle();
							b.putString("result", errorMessage);
							message.setData(b);
							netHandler.sendMessage(message);

						}

					}
				});
	}

	/**
	 * Updates the cloud card, then runs initSDK again on either success or error.
	 */
	public void updateCard() {
		GlobalAppliction.instance.getCloudCard().update(
				new CardCallback() {

					@Override
					public void onSuccess(Card card) {

						initSDK();
					}

					@Override
					public void onProcess(float progress, String message) {

					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onError(CloudError error, String message) {
						initSDK();
					}
				});
	}

	/**
	 * Logs in with the account and the Sha1.getSHA hash of passwd. Success stores the customer id
	 * both in userInfo and via setCustomerId, clears the cached card and continues with initCard.
	 * A reply without customerId is only logged and the chain stops.
	 */
	public void loginRequest() {
		LoginRequest request = new LoginRequest();
		request.tranCode = ApiCode.LOGIN;
		request.userId = account;
		request.password = Sha1.getSHA(passwd);
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				cbProgress2.setProgress(70);
				try {
					JSONObject jsonObject = new JSONObject(result);
					GlobalAppliction.instance.userInfo.setCustomerId(jsonObject
							.getString("customerId"));
					GlobalAppliction.instance.userInfo.setPhonenum(account);
					GlobalAppliction.instance.setCard(null);
					setCustomerId(jsonObject.getString("customerId"));
					initCard();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(String error) {
				showToast(error);
				showErrorDialog(error, ErrorCode.LOGIN_ERROR);
			}
		});
	}

	/**
	 * Checks whether the mobile number already has an account: totalNum "0" registers, anything
	 * else logs in. Parse errors are only logged and failed calls only toast, so the chain stops
	 * in either case.
	 */
	private void verifyRequest(String account) {

		CheckAccountRequest request = new CheckAccountRequest();
		request.tranCode = ApiCode.CHECK_USER_INFO;
		request.checkType = "02";
		request.checkValue = account;
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, false, new NetRequestLisener() {

			@Override
			public void success(String result) {
				cbProgress2.setProgress(50);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.getString("totalNum").equals("0")) {
						registeRequest();// 注册
					} else {
						loginRequest();// 登录
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(String error) {
				showToast(error);

			}
		});
	}

	/**
	 * Registers with the mobile number as mobile, user id and name, plus the phone's device id and
	 * model, area code "86" and the hashed passwd. Unlike login, an unreadable reply shows a
	 * retryable register error; success stores the customer id and continues with initCard.
	 */
	public void registeRequest() {
		PhoneInfo info = Utils.getPhoneInfo(this);
		RegisteRequest registeRequest = new RegisteRequest();
		registeRequest.tranCode = ApiCode.REGISTE;
		registeRequest.mobileNo = account;
		registeRequest.userId = account;
		registeRequest.userName = account;
		registeRequest.appCode = info.DEVICEID;
		registeRequest.appName = info.CC_MODEL;
		registeRequest.areaCode = "86";
		registeRequest.password = Sha1.getSHA(passwd);
		NetRequestUtils.callNetRequestPost(registeRequest.getJsonParams(),
				this, false, new NetRequestLisener() {

					@Override
					public void success(String result) {
						cbProgress2.setProgress(70);
						String customerId = null;

						try {
							JSONObject jsonObject = new JSONObject(result);
							customerId = jsonObject.getString("customerId");
							GlobalAppliction.instance.userInfo
									.setPhonenum(account);
							GlobalAppliction.instance.setCard(null);
							GlobalAppliction.instance.userInfo
									.setCustomerId(jsonObject.getString("customerId"));
							setCustomerId(customerId);
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorDialog("通讯异常", ErrorCode.REGISIT_ERROR);
							return;
						}
						initCard();
					}

					@Override
					public void error(String error) {
						showToast(error);
						showErrorDialog(error, ErrorCode.REGISIT_ERROR);

					}
				});
	}

	/**
	 * Drives only the progress creep; showErrorDialog and showTokenError remove its callback, so
	 * the bar freezes on error.
	 */
	Handler handler = new Handler();
	/**
	 * Adds 1 per second while progress is at most 98, so it stops after reaching 99 and hides the
	 * bar. Network steps jump ahead to 25, 50, 70, 80 and 90, and receiver replies set 100.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (cbProgress2.getProgress() <= 98) {
				cbProgress2.setProgress(cbProgress2.getProgress() + 1);
				handler.postDelayed(this, 1000);
			} else {
				handler.removeCallbacks(this);
				cbProgress2.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * The message appears in the screen's tv_error view, and the dialog is only prepared here.
	 * Tapping the text hides it and retries by error code: login, register and token errors go
	 * back; apply and update failures ask the service for action 0 or 1; a query error reloads
	 * accounts; a network error restarts sign-in; an SDK error reruns initCard. Each call replaces
	 * the previous listener.
	 */
	public void showErrorDialog(String error, final ErrorCode errorcode) {
		handler.removeCallbacks(runnable);
		if (errorDialog == null) {
			errorDialog = new Dialog(this,
					android.R.style.Theme_Translucent_NoTitleBar);
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			errorDialog.setContentView(R.layout.error_dialog);
		}

		tv_error = (TextView) findViewById(R.id.tv_error);
		tv_error.setVisibility(View.VISIBLE);
		tv_error.setText(error);

		tv_error.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_error.setVisibility(View.GONE);
				switch (errorcode) {
				case LOGIN_ERROR:
					onBackPressed();
					break;
				case REGISIT_ERROR:
					onBackPressed();
					break;
				case APPLY_FAILED:
					Intent loadintent = new Intent("com.synenor.service");
					loadintent.putExtra("actiontype", 0);
					sendBroadcast(loadintent);
					break;

				case UPDATE_FAILED:
					Intent upintent = new Intent("com.synenor.service");
					upintent.putExtra("actiontype", 1);
					sendBroadcast(upintent);
					break;
				case QUERY_ERROR:
					queryRequest();
					break;

				case TOKEN_ERROR:
					onBackPressed();
					break;
				case NETWORK_ERROR:
					getAccount();
					break;
				case SDKINIT_ERROR:
					initCard();
					break;

				default:
					break;
				}

			}
		});
	}

	/**
	 * Shows the dialog with the message and a confirm button that closes it and goes back.
	 * setCancelable(false) applies only when this method builds the dialog, not when
	 * showErrorDialog built it first.
	 */
	public void showTokenError(String error) {
		handler.removeCallbacks(runnable);
		if (errorDialog == null) {
			errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			errorDialog.setCancelable(false);
			errorDialog.setContentView(R.layout.error_dialog);
		}

		TextView tv_msg = (TextView) errorDialog.findViewById(R.id.tv_error);
		tv_msg.setText(error);
		Button confirm = (Button) errorDialog.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				errorDialog.cancel();
				onBackPressed();
			}
		});
		errorDialog.show();
	}

	/**
	 * Stops the vibration loop; isPause makes any queued pulse end without vibrating.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isVibrator = false;
		isPause = true;
	}


	/**
	 * A null context or no active network gives false; otherwise the result is the active
	 * network's availability.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
