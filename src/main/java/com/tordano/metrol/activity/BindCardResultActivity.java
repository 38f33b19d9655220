/*
 * Shows the outcome after a card bind, an order payment or a stored-value top-up, and then returns
 * to SplashActivity. initValue reads the launch extras and picks one path: bind shows success at
 * once, needQuery polls the order state, and otherwise dealOrder acts on addId. Network and
 * cloud-card callbacks report through mHandler, whose message codes 2, 3, 5 and 6 update the
 * result views. Messages 2 to 6 each schedule message 1 after 4000 ms, and message 1 opens
 * SplashActivity and finishes this one. Back is disabled, so the screen leaves only through that
 * message.
 */
package com.tordano.metrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.CardCallback;
import com.evmetix.library.model.Card;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.OrderStatusQryReq;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCardResultActivity extends BaseActivity {
	/**
	 * Read from the launch extras; absent keys leave the booleans false, addId 0 and the strings
	 * null.
	 */
	boolean isVoucher;//是否是充值凭证下的充值
	String txtAmt;
	boolean needQuery;
	String orderId;
	/**
	 * Selects dealOrder's branch: 3 applies for a cloud card and 5 adds txtAmt to the stored
	 * balance. Any other value does nothing there.
	 */
	int addId;
	String cardno;
	boolean isBindCard;//是不是绑定银行卡
	/**
	 * Built in a field initializer, so it is bound to the looper of the thread that constructs the
	 * activity; callbacks post here so that view updates run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is the exit step: it starts SplashActivity, calls removeActivity, plays
			// the slide animation and finishes.
			if (msg.what == 1) {
				Intent intent = new Intent(BindCardResultActivity.this,
						SplashActivity.class);
				startActivity(intent);
				removeActivity();
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				finish();
			}else if(msg.what==2){
				((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_success);
				((TextView)findViewById(R.id.tv_result)).setText("支付成功");
				((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
				mHandler.sendEmptyMessageDelayed(1, 4000);
			}else if(msg.what==3){
				((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_failed);
				((TextView)findViewById(R.id.tv_result)).setText("充值失败");
				((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
				mHandler.sendEmptyMessageDelayed(1, 4000);
			}else if(msg.what==4){
					// Message 4 changes no views and only schedules the exit, so whatever is
					// already on screen stays for 4000 ms.
					mHandler.sendEmptyMessageDelayed(1, 4000);
			}else if(msg.what==5){
				((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_success);
				((TextView)findViewById(R.id.tv_result)).setText("开卡成功");
				((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("开通时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
				mHandler.sendEmptyMessageDelayed(1, 4000);
			}else if(msg.what==6){
				((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_failed);
				((TextView)findViewById(R.id.tv_result)).setText(msg.getData().containsKey("errormsg")?"开卡失败,"+msg.getData().getString("errormsg"):"开卡失败");
				mHandler.sendEmptyMessageDelayed(1, 4000);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_card_result_activity);
		
		initValue();
	}

	
	private void initValue() {
			Bundle bundle=getIntent().getExtras();
			if(bundle!=null){
	    		isVoucher=bundle.getBoolean("isVoucher");
	    		txtAmt = bundle.getString("txtAmt");
	    		orderId=bundle.getString("orderId");
	    		addId=bundle.getInt("addId");
	    		needQuery=bundle.getBoolean("needQuery");
	    		cardno=bundle.getString("cardno");
	    		isBindCard=bundle.getBoolean("isBindCard");
			}
		if (isBindCard) {
			((TextView) findViewById(R.id.tv_result)).setText("绑卡成功");
			((ImageView) findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_success);
			((TextView) findViewById(R.id.tv_trade_time)).setText(String.format("绑定时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
			// Bind path: success is shown directly and message 4 then schedules the exit, so no
			// request is made.
			mHandler.sendEmptyMessageDelayed(4, 4000);
		} else {
			if (needQuery) {
				queryOrderStatus(orderId);
			} else {
				
				((TextView) findViewById(R.id.tv_result)).setText("云卡申请中，请稍候....");
				dealOrder();
			}
		}
	}
	
	private void queryOrderStatus(final String orderId){
		OrderStatusQryReq req=new OrderStatusQryReq();
		req.orderId=orderId;
		NetRequestUtils.callWXRequestPost(true,req.getJsonParams(), this, true, new NetRequestLisener() {
			
			@Override
			public void success(String result) {
				try {
					JSONObject json=new JSONObject(result);
					JSONObject respjson=json.getJSONObject("response_detail");
					String state=respjson.getString("resp_state");
					// resp_state "0" and "3" show failure and schedule the exit. "1" broadcasts
					// and continues with dealOrder. "2" queries the same order again at once,
					// which repeats over the network until the state changes. Any other value does
					// nothing.
					if(state.equals("0")){
						showToast("交易失败");
						((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_failed);
						((TextView)findViewById(R.id.tv_result)).setText("支付失败");
						((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
						mHandler.sendEmptyMessageDelayed(1, 4000);
					}else if(state.equals("1")){
						// Broadcast with action "com.synenor.service" and actiontype 3 before the
						// order is processed.
						Intent intent=new Intent("com.synenor.service");
						intent.putExtra("actiontype", 3);
						sendBroadcast(intent);
						((TextView)findViewById(R.id.tv_result)).setText("支付成功,云卡申请中.....");
						((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
						dealOrder();
					}else if(state.equals("2")){
						queryOrderStatus(orderId);
						
					}else if(state.equals("3")){
						showToast("支付失败");
						((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_failed);
						((TextView)findViewById(R.id.tv_result)).setText("支付失败");
						((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
						mHandler.sendEmptyMessageDelayed(1, 4000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response sends message 4, so the exit comes 4000 ms later with
					// the screen text unchanged.
					mHandler.sendEmptyMessage(4);
				}
			}
			
			@Override
			public void error(String error) {
				((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_failed);
				((TextView)findViewById(R.id.tv_result)).setText("支付失败，"+error);
				((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
				mHandler.sendEmptyMessageDelayed(1, 4000);
			}
		});
	}
	
	private void dealOrder(){
		Utils.print("addId---"+addId);
		switch(addId){
		case 3://申请交通卡
			getCloudCard(0);
			((TextView)findViewById(R.id.tv_result)).setText("支付成功,云卡申请中.....");
			break;
		case 5://储值卡充值
			// Both strings are parsed as floats, summed and formatted to two decimals, e.g.
			// balance "10.50" plus txtAmt "20" gives "30.50". A non-numeric value throws
			// NumberFormatException.
			String balance=String.format("%.2f",Float.valueOf(GlobalAppliction.instance.userInfo.getBalance())+Float.valueOf(txtAmt));
			GlobalAppliction.instance.userInfo.setBalance(balance);
			((ImageView)findViewById(R.id.iv_result)).setImageResource(R.drawable.pr_success);
			((TextView)findViewById(R.id.tv_result)).setText("支付成功");
			((TextView)findViewById(R.id.tv_trade_time)).setText(String.format("支付时间： %s", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date())));
			mHandler.sendEmptyMessageDelayed(1, 4000);
			break;
	}
	}
	
	/**
	 * 交通卡充值
	 */
	protected void voucherCloudCard(String cardType, String cardCode,
			String cardno) {
		Card card = new Card();
		// The card id comes from the "cardno" extra, not from the cardno parameter or field.
		card.setId(getIntent().getExtras().getString("cardno"));
		card.setCardType(cardType);
		card.setCardCode(cardCode);
		
		JSONObject jObject=new JSONObject();
		
		try {
			jObject.put("transType", "0201");
			// The yuan amount is scaled by 100 and printed with no decimals, e.g. txtAmt "12.5"
			// gives "1250".
			jObject.put("transAmount", String.format("%.0f", Float.valueOf(txtAmt)*100));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Utils.print("card no--"+card.getId());
		// Results go through the handler: success sends 2 (支付成功) and error sends 3 (充值失败), and
		// both then schedule the exit.
		GlobalAppliction.instance.getCloudCard().rechargeCard(card, jObject.toString(), new CardCallback() {
			
			@Override
			public void onSuccess(Card card) {
				mHandler.sendEmptyMessage(2);
			}
			
			@Override
			public void onProcess(float progress, String message) {
				
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onError(CloudError error, String message) {
				mHandler.sendEmptyMessage(3);
			}
		});
	}
	
	/**
	 * 申请交通卡初始化卡片信息
	 */
	@Override
	public void getCloudCard(final int cardtype) {
		CloudCard cloud = GlobalAppliction.instance.getCloudCard();
		// A missing cloud instance or card list ends the attempt with failure message 6 before any
		// parsing.
		if (null == cloud) {
			showToast("cloud is null");
			mHandler.sendEmptyMessage(6);
			return;
		}
		String cardlist = GlobalAppliction.instance.getCards();
		if (null == cardlist) {
			showToast("cardlist is null");
			mHandler.sendEmptyMessage(6);
			return;
		}

		ArrayList<Card> cards = new ArrayList<Card>();
		try {
			// Each entry's card_code and card_type become one Card, in array order, and cardtype
			// then indexes this list. An index past the end throws and is caught below as failure
			// 6.
			JSONArray jsonArray = new JSONArray(cardlist);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Card card = new Card();
				card.setCardCode(jsonObject.getString("card_code"));
				card.setCardType(jsonObject.getString("card_type"));

				cards.add(card);
			}
			
			// 用户交通卡初始化
			cloud.applyCard(cards.get(cardtype), new CardCallback() {
				@Override
				public void onSuccess(Card card) {
					// The applied card is stored globally first, because the balance text below
					// reads its transportation card through the global CloudCard.
					GlobalAppliction.instance.setCard(card);

					// Builds "<logicId> ¥ <balance>" for the update broadcast with status 0.
					String balance = String
							.format("%s ¥ %s",
									GlobalAppliction
											.instance
											.getCloudCard()
											.getTransportationCard(card)
											.getLogicId(),
									GlobalAppliction
											.instance
											.getCloudCard()
											.getTransportationCard(card)
											.getBalance());
					Intent intent = new Intent("com.metropay.update");
					intent.putExtra("status", 0);
					intent.putExtra("balance", balance);
					sendBroadcast(intent);
					// Maps the requested cardtype to the value passed to addCard: 0 gives 3, 1
					// gives 2 and 2 gives 1; other values skip addCard.
					switch (cardtype) {
					case 0:
						addCard(3, card.getId());
						break;
					case 1:
						addCard(2, card.getId());
						break;
					case 2:
						addCard(1, card.getId());
						break;
					default:
						break;
					}
					// Success is shown only after the broadcast and addCard have been issued.
					mHandler.sendEmptyMessage(5);
				}

				@Override
				public void onProcess(float v, String s) {

				}

				@Override
				public void onError(CloudError cloudError, String s) {
					Utils.print("s---" + s);
					Utils.print("cloudError--" + cloudError.name());
					Bundle bundle=new Bundle();
					bundle.putString("errormsg", s);
					// The message is built by hand so it can carry the errormsg bundle that
					// message 6 appends to the text.
					Message m=new Message();
					m.setData(bundle);
					m.what=6;
					mHandler.sendMessage(m);
					
				}

				@Override
				public void onFinished() {

				}
			
			}, new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(6);
		} catch (NullPointerException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(6);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(6);
		}
	}

	/**
	 * The empty body disables Back, so the delayed message 1 is the only way this screen is left.
	 */
	@Override
	public void onBackPressed() {
		
	}
}
