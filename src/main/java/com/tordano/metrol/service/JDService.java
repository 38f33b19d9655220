/*
 * Background service that keeps the cloud transit card's balance current and reports it to the UI
 * through "com.metropay.update" broadcasts. Work arrives as "com.synenor.service" broadcasts,
 * whose "actiontype" extra selects applying a card, refreshing it, querying bound accounts or
 * starting a polling cycle. Connectivity changes from NetworkReceiver also trigger refreshes. The
 * polling runnable reschedules itself on the handler until updateReq succeeds and sets
 * isUpdateFinish. When destroyed, the service unregisters its receivers and starts itself again.
 * ProcessService pairs with it and restarts it when it is absent.
 */
package com.tordano.metrol.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.callback.CardListCallback;
import com.evmetix.library.model.Card;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.QueryRequest;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.model.CardDetail;
import com.tordano.metrol.model.QueryCardsResponse;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;
import com.tordano.metrol.receiver.NetworkReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDService extends Service implements NetworkReceiver.NetworkListener {

	public static final String ACTION = "com.lql.service.ServiceDemo";
	/** Signature permission of the manifest: only the app's own broadcasts reach its receivers. */
	public static final String PERMISSION = "com.synenor.metrolpay.permission.BROADCAST";
	private ReceiveBroadCast receiveBroadCast;
	GlobalAppliction app;
	boolean isLoaded;
	/**
	 * Number of polling runs since the last actiontype 4. When it reaches 5, the interval switches
	 * to 30 minutes.
	 */
	int count = 0;
	public NetworkReceiver netReceiver;
	/**
	 * Last connectivity state reported by NetworkReceiver. It starts true, so polling refreshes
	 * the card before any network callback arrives.
	 */
	boolean isConnected = true;
	boolean isFirstIn;
	/**
	 * Delay between polling runs in milliseconds. It is set to 10000 in onCreate, to 8000 by
	 * actiontype 4, and to 1800000 once count reaches 5.
	 */
	long intervalMills;
	/**
	 * Set by a successful updateReq, after which the next polling run returns without rescheduling
	 * and the cycle ends. Actiontype 4 clears it again.
	 */
	boolean isUpdateFinish = false;

	Handler handler = new Handler();

	/**
	 * Trace after actiontype 4: runs occur at 8, 16, 24, 32 and 40 s with count 0 to 4. The run at
	 * 48 s sees count 5 and switches to 30 minutes. That interval stays for later runs because
	 * count keeps growing past 5.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (isUpdateFinish){
				return;
			}
			if (count == 5){
				intervalMills = 1800000;
			}
			System.out.println("alarm send---" + intervalMills);
			// Rescheduled before the connectivity check, so runs continue while offline as well.
			handler.postDelayed(this, intervalMills);
			count++;
			// When online, actiontype 3 reaches this service's own receiver and refreshes the
			// card. When offline, the UI gets status 2 with an empty balance.
			if (isConnected) {
				Intent intent = new Intent("com.synenor.service");
				intent.putExtra("actiontype", 3);
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				sendBroadcast(intent);
			}else {
				Intent intent = new Intent("com.metropay.update");
				intent.putExtra("status", 2);
				intent.putExtra("balance", "");
				sendBroadcast(intent);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = GlobalAppliction.instance;
		netReceiver = new NetworkReceiver();
		netReceiver.setNetworkListener(this);
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.synenor.service");
		// Registered with PERMISSION, so "com.synenor.service" senders lacking it are not
		// delivered here. The connectivity receiver on the next line is registered without a
		// permission.
		registerReceiver(receiveBroadCast, filter, PERMISSION, null);
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// This initial interval matters only if a cycle is posted without actiontype 4, which
		// replaces it with 8000 before posting.
		intervalMills = 10000;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Utils.print("NcBanks_onStart__" + startId);
		super.onStart(intent, startId);
	}

	/**
	 * Opens the system screen for choosing the default NFC payment service when HceService is not
	 * the default. Exceptions are swallowed.
	 */
	public void checkIsDefaultApp() {
		try {
			CardEmulation cardEmulationManager =
					CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(JDService.this));
			ComponentName paymentServiceComponent =
					new ComponentName(getApplicationContext(), HceService.class.getCanonicalName());
			boolean isDefault =
					cardEmulationManager.isDefaultServiceForCategory(
							paymentServiceComponent, CardEmulation.CATEGORY_PAYMENT);
			if (!isDefault) {
				//应用不是默认的NFC付款应用
				//打开默认应用选择页面
				Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
				intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
				intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, paymentServiceComponent);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling cycle before the receivers are removed.
		handler.removeCallbacks(runnable);
		try {
			unregisterReceiver(receiveBroadCast);
			unregisterReceiver(netReceiver);
			Intent intent = new Intent("com.synenor.service");
			intent.putExtra("status", 1);
			sendBroadcast(intent);
			// The service starts itself again from onDestroy. The status broadcast sent just
			// before cannot reach this instance's receiver, which was already unregistered.
			Intent service = new Intent(JDService.this, JDService.class);
			startService(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Every received broadcast first makes sure ProcessService is running.
				if (!Utils.isServiceRunning(context, ProcessService.class.getName())){
					Intent service = new Intent(context, ProcessService.class);
					context.startService(service);
				}
				// A missing actiontype defaults to 1. Broadcasts carrying only "status" therefore
				// refresh the card, including those from BootBroadcastReceiver, ProcessService and
				// this service's onDestroy. Values without a case, such as 5, do nothing.
				int actiontype = intent.getIntExtra("actiontype", 1);
				switch (actiontype) {
					case 0:
						loadCard();
						break;
					case 1:
						UpdateCard();
						break;
					case 2:
						queryRequest();
						break;
					case 3:
						Utils.print("alarm send---");
						UpdateCard();
						break;
					case 4:
						// Restarts the fast polling cycle: interval 8000 ms, count 0 and
						// isUpdateFinish cleared, all before the first run is posted.
						intervalMills = 8000;
						count = 0;
						Utils.print("alarm send");
						isUpdateFinish = false;
						handler.postDelayed(runnable, intervalMills);
						break;
					case 6:
						updateReq(false);
						break;
				}
			}catch (Exception e){
				Utils.print("ReceiveBroadCast Exception:" + e.toString());
			}
		}
	}

	public void loadCard() {
		CloudCard cloud = GlobalAppliction.instance.getCloudCard();
		Utils.print("applycard");
		// Fixed JSON list of card definitions. Only card_code and card_type are read from each
		// entry.
		String result = "[{\"area_id\":\"1820dd6e09914decbaee425f13139363\",\"card_type\":\"0001\",\"card_code\":\"0003\",\"area_name\":\"广东省\",\"type_name\":\"HCE云卡\",\"code_name\":\"广州地铁云卡\"},{\"area_id\":\"3d3204c3a6ae4974b5c74c6c5f6dd607\",\"card_type\":\"0001\",\"card_code\":\"0001\",\"area_name\":\"江西省\",\"type_name\":\"HCE云卡\",\"code_name\":\"洪城一卡通\"},{\"area_id\":\"8d44d08750c24cf2b70b4f79b6fbdb9d\",\"card_type\":\"0001\",\"card_code\":\"0002\",\"area_name\":\"江西省\",\"type_name\":\"HCE云卡\",\"code_name\":\"武汉通卡\"}]";
		int cardtype = 3;
		ArrayList<Card> cards = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Card card = new Card();
				card.setCardCode(jsonObject.getString("card_code"));
				card.setCardType(jsonObject.getString("card_type"));
				cards.add(card);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (cardtype != -1) {
			// Applies the first parsed card; if parsing fails before any entry is added, the list
			// is empty and get(0) throws. Success stores the card and sends status 4 with "logicId
			// ¥ balance". An error sends status 5 with a "result" text.
			cloud.applyCard(cards.get(0), new CardCallback() {

				@Override
				public void onSuccess(Card card) {
					GlobalAppliction.instance.setCard(card);
					String balance = String.format("%s ¥ %s",GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getLogicId(), GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance());
					GlobalAppliction.instance.setCardBalance(GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance());
					Intent intent = new Intent("com.metropay.update");
					intent.putExtra("status",4);
					intent.putExtra("balance",balance);
					sendBroadcast(intent);
				}

				@Override
				public void onProcess(float progress, String message) {
				}

				@Override
				public void onError(CloudError cloudError, String message) {
					Utils.print("apply card error" + cloudError.name());
					Intent intent = new Intent("com.metropay.update");
					intent.putExtra("status",5);
					intent.putExtra("result","apply card error" + cloudError.name());
					sendBroadcast(intent);
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}

	/**
	 * Refreshes the card only when the card list loads and the cloud card reports a false state.
	 * Errors from the list call are ignored.
	 */
	public void UpdateCard() {
		app.getCloudCard().getCardList(new CardListCallback() {
			@Override
			public void onSuccess(List<Card> cardList) {
				if (!GlobalAppliction.instance.getCloudCard().getCardState()){
					updateReq(false);
				}
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onError(CloudError cloudError, String message) {

			}
		});
	}

	/**
	 * When olddata is true, both outcomes are followed by loadCard. Both callers in this class
	 * pass false.
	 */
	public void updateReq(final boolean olddata) {
		Utils.print("update");
		app.getCloudCard().update(new CardCallback() {
			@Override
			public void onFinished() {

			}

			@Override
			public void onError(CloudError cloudError, String message) {
				Utils.print("update failed---" + message);
				String balance = "update card failed : " + message;
				Intent intent = new Intent("com.metropay.update");
				intent.putExtra("status",2);
				intent.putExtra("balance",balance);
				sendBroadcast(intent);
				if (olddata){
					loadCard();
				}
			}

			@Override
			public void onSuccess(Card card) {
				if (olddata){
					loadCard();
				}
				try {
					// The cycle is marked finished before the card is read, so polling stops even
					// if the reads below throw.
					isUpdateFinish = true;
					String logicId = GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getLogicId();
					String balance = GlobalAppliction.instance.getCloudCard().getTransportationCard(card).getBalance();
					Utils.print("update result balance--" + balance);
					GlobalAppliction.instance.setCardBalance(balance);
					String result = String.format("%s ¥ %s", logicId,balance);
					// An empty balance or logic id means no usable card, which leads to applying
					// one. Otherwise status 0 carries a value such as "logicId ¥ 18.00".
					if (TextUtils.isEmpty(balance) || TextUtils.isEmpty(logicId)){
						loadCard();
					}else {
						Intent intent = new Intent("com.metropay.update");
						intent.putExtra("status",0);
						intent.putExtra("balance", result);
						sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProcess(float progress, String message) {

			}
		});
	}

	public void showToastInfo(final String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void NetworkChanged(boolean isConnected) {
		this.isConnected = isConnected;
		if (isConnected){
			Utils.print("NetWork Connectted--");
			// The first connected callback only sets isLoaded; later reconnections refresh the
			// card. Disconnects only update isConnected, which makes polling send status 2
			// instead.
			if (isLoaded){
				UpdateCard();
			}
			isLoaded = true;
		}
	}

	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Sends "com.synenor.process", the same action ProcessService sends when it is destroyed
		// or low on memory.
		Intent intent = new Intent("com.synenor.process");
		sendBroadcast(intent);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Fetches the user's bound accounts with query type "00" and flag "1", then sorts the entries
	 * into user info.
	 */
	public void queryRequest(){
		QueryRequest request = new QueryRequest();
		request.tranCode = ApiCode.GET_ACCOUNT_LIST;
		request.customerId = GlobalAppliction.instance.userInfo.getCustomerId();
		request.queryType = "00";
		request.queryFlag = "1";
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), new NetRequestLisener() {
			@Override
			public void success(String result) {
				Gson gson = new Gson();
				QueryCardsResponse queryCardsResponse = gson.fromJson(result,QueryCardsResponse.class);
				ArrayList<BankInfo> cardnos = new ArrayList<>();
				// An entry with a null account type and record type "03" supplies the user's own
				// account number and balance. Types "10" and "30" become BankInfo entries labelled
				// as a savings or credit card. Type "60" is stored as the card detail used in the
				// total, and other types are skipped.
				for (CardDetail cardDetail:queryCardsResponse.getiUserBindAccountIcoll()){
					if (cardDetail.getAccountType() == null){
						if (cardDetail.getRecType().equals("03")){
							GlobalAppliction.instance.userInfo.setAccountNo(cardDetail.getAccountNo());
							GlobalAppliction.instance.userInfo.setBalance(cardDetail.getTotalBalance());
						}
					}else if (cardDetail.getAccountType().equals("10") || cardDetail.getAccountType().equals("30")){
						BankInfo bankInfo = new BankInfo();
						bankInfo.setBankName(cardDetail.getBankName());
						bankInfo.setBankNo(cardDetail.getAccountNo());
						bankInfo.setBankType(cardDetail.getAccountType().equals("10") ? "储蓄卡" : "信用卡");
						cardnos.add(bankInfo);
					}else if (cardDetail.getAccountType().equals("60")){
						GlobalAppliction.instance.userInfo.setGzCard(cardDetail);
					}
				}
				String balance = GlobalAppliction.instance.userInfo.getBalance();
				if (!TextUtils.isEmpty(balance)){
					// The total is the account balance plus the type "60" entry's balance, for
					// example "10.50" and "5.25" give "¥ 15.75 元". A non-empty balance therefore
					// needs such an entry to have been stored.
					GlobalAppliction.instance.setBalance(String.format("¥ %.2f 元",Float.valueOf(balance) + Float.valueOf(GlobalAppliction.instance.userInfo.getGzCard().getTotalBalance())));
				}
				// The bound-card list is replaced on each successful response. Network errors
				// leave the previous values untouched.
				GlobalAppliction.instance.userInfo.setBindcardnos(cardnos);
			}

			@Override
			public void error(String error) {

			}
		});
	}
}
