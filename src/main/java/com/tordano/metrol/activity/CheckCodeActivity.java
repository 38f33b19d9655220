/*
 * Verification-code screen: on creation it picks the phone number from the "actionFlag" extra,
 * requests a code at once and starts a countdown on the resend view. An SMS broadcast receiver
 * fills the code field from incoming messages. registe checks the entered code, and for the
 * bind-card flag a successful server check posts the prebuilt "params" JSON as the bind request.
 * After binding it records the card in the shared user info and the saved pay way. It then either
 * opens BindCardResultActivity or, for a voucher flow, sends a payment request whose flow number
 * is passed to that screen.
 */
package com.tordano.metrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.SMSRequest;
import com.tordano.metrol.RequestModel.VerifyRequest;
import com.tordano.metrol.RequestModel.VoucherRequest;
import com.tordano.metrol.config.SMSType;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码界面
 */
public class CheckCodeActivity extends BaseActivity {

	String passwd;
	String validateCode;
	EditText et_validateCode;
	/**
	 * One of the SMSType values; it decides which phone number is used and whether a verified code
	 * leads to binding.
	 */
	String actionFlag;
	
	private IntentFilter filter;
	private BroadcastReceiver smsReceiver;

	/**
	 * Phone number the code is sent to and verified against.
	 */
	String account;
	String customerId;
	String areacode;

	private Button btn_confirm;
	private TimeCount timecount;
	private TextView send_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkcode);
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver and timer are both created in initValue, so this teardown depends on
		// onCreate having run it.
		unregisterReceiver(smsReceiver);
		timecount.cancel();
	}

	public void initValue() {
		
		// The screen must be started with extras holding "actionFlag".
		actionFlag=this.getIntent().getExtras().getString("actionFlag");
		
		send_code = (TextView) findViewById(R.id.send_get_code);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		// Countdown of 60000 ms in 1000 ms steps tied to the resend view; every sendCodeRequest
		// starts it.
		timecount=TimeCount.TimeCountConstruct(60000L, 1000L, send_code);
		// Binding uses the phone number entered for the card; every other flow uses the logged-in
		// user's number.
		if(actionFlag.equals(SMSType.BIND_CARD)){
			account=getIntent().getExtras().getString("phonenum");
		    ((TextView) findViewById(R.id.tv_title)).setText("绑卡");
		}else{
		    account = GlobalAppliction.instance.userInfo.getPhonenum();
		}
		
        areacode = GlobalAppliction.instance.userInfo.getAreaCode();
		// The first code is requested as soon as the screen opens.
		sendCodeRequest();
		et_validateCode = (EditText) findViewById(R.id.et_validateCode);

		((TextView) findViewById(R.id.tv_phonenum)).setText(String.format(
				"(+%s) %s", areacode, account));
		
		filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Highest priority, so this receiver gets the SMS broadcast ahead of lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		smsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				try {
					// Each entry of "pdus" is one message part; any failure while reading them is
					// caught and ignored, leaving the field as it was.
					Object[] pdus = (Object[]) intent.getExtras().get("pdus");
					
					for (Object obj : pdus) { 
						byte[] pdu = (byte[]) obj;
	
						SmsMessage message = SmsMessage.createFromPdu(pdu) ;
						String body=message.getMessageBody();
						String number=message.getOriginatingAddress();
						if(!TextUtils.isEmpty(body)&&number.indexOf("106")>-1){
			                // Only bodies from senders whose address contains "106" are read. The
			                // code is the six characters after "：(": for "：(482915)",
			                // substring(index+2, index+8) yields "482915".
			                int index=body.indexOf("：(");			                
			                if(index>-1){
			                	String code=body.substring(index+2, index+8);
			                	et_validateCode.setText(code);
			                }
						}
				    }
				} catch (Exception e){
					
				}
			    
			}
		
		};
		
		this.registerReceiver(smsReceiver, filter);
	}

	public void registe(View v) {
		validateCode = et_validateCode.getText().toString();
		// An empty code is rejected with a toast; otherwise it goes to the server for checking.
		if (TextUtils.isEmpty(validateCode)) {
			showToast("请输入验证码");
		} else {
            verifyCodeRequest(validateCode);
		}
	}

	public void sendCode(View v) {
		sendCodeRequest();
	}

	/**
	 * 获取验证码请求
	 */
	private void sendCodeRequest() {
		
		// The countdown restarts on every request, including taps on the resend view.
		timecount.start();
		
		SMSRequest  request=new SMSRequest();
		request.mobileNo=account;
		request.actionFlag=actionFlag;
		request.tranCode=ApiCode.SEDN_VERIFY_CODE;
		
		// For binding, the request also carries the card number and bank name from the intent.
		if(actionFlag.equals(SMSType.BIND_CARD)){
		   request.accountNo=this.getIntent().getExtras().getString("bankno");
		   request.bankName=getIntent().getExtras().getString("bankname");
		}
		
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this,
				true, new NetRequestLisener(){

					@Override
					public void success(String result) {
						showToast("成功获取验证码");
					}

					@Override
					public void error(String error) {
						showToast(error);
					}
			
		});
		
	}

	/**
	 * 验证验证码是否有效
	 */
	public void verifyCodeRequest(String validateCode) {
		VerifyRequest request = new VerifyRequest();
		request.mobileNo = account;
		request.checkCode = validateCode;
		request.tranCode = ApiCode.VERIFY_CODE;

		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, true,
				new NetRequestLisener() {

					@Override
					public void success(String result) {
						
						// Only the bind-card flow continues after a successful check; other flags
						// stop here.
						if(actionFlag.equals(SMSType.BIND_CARD)){
							bindBankCardReq();//执行绑卡请求
						}

					}

					@Override
					public void error(String error) {
						showToast(error);
					}
				});
	}
	
	/**
	 * 绑卡请求
	 */
	public void bindBankCardReq(){
		try {
			// The bind request body comes prebuilt in the "params" extra; a malformed string is
			// only logged and no request is sent.
			JSONObject jsonObject=new JSONObject(getIntent().getExtras().getString("params"));
			
			NetRequestUtils.callNetRequestPost(jsonObject, this,
					true, new NetRequestLisener() {

						@Override
						public void success(String result) {
							showToast("绑卡成功");
							
							// After the server confirms, the card is stored by number and added to
							// the shared list, labelled 储蓄卡 for account type "10" and 信用卡
							// otherwise, then saved as pay way.
							addCard(0, getIntent().getExtras().getString("bankno"));
							
							BankInfo bankInfo=new BankInfo();
							bankInfo.setBankName(getIntent().getExtras().getString("bankname"));
							bankInfo.setBankNo(getIntent().getExtras().getString("bankno"));
							bankInfo.setBankType(getIntent().getExtras().getString("accounttype").equals("10")?"储蓄卡":"信用卡");
							
							GlobalAppliction.instance.userInfo.getBindcards().add(bankInfo);
							
							savePayWay(getIntent().getExtras().getString("bankno"));
							
							Bundle bundle=new Bundle();
							bundle.putBoolean("isBindCard", true);
							
							// With "isVoucher" set, the flow goes on to payRequest instead of
							// showing the bind result.
							if(getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("isVoucher")){
								//代金券请求
								payRequest();
							}else{
								starttargetActivity(BindCardResultActivity.class, bundle);
							}
						}

						@Override
						public void error(String error) {
							showToast(error);
						}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 代金券开通，请求支付
	 */
	public void payRequest(){
		
		VoucherRequest voucherRequest=new VoucherRequest();
		voucherRequest.tranCode = "pay_action_000008";
		voucherRequest.customerId =GlobalAppliction.instance.userInfo.getCustomerId();
		voucherRequest.accountNo = GlobalAppliction.instance.userInfo.getAccountNo();
		voucherRequest.payAccountNo = this.getIntent().getExtras().getString("bankno");
		// The amount is sent in hundredths without decimals: an openAmt of "12.5" becomes 1250.0
		// and is formatted as "1250".
		voucherRequest.transferAmount = String.format("%.0f", Float.valueOf(GlobalAppliction.instance.openAmt) * 100);
		voucherRequest.actionFlag = "01";
		voucherRequest.payChannel = "1001";
		
		NetRequestUtils.callNetRequestPost(voucherRequest.getJsonParams(), this, true, new NetRequestLisener() {
			
			@Override
			public void success(String result) {
				try {
					JSONObject jsonObject=new JSONObject(result);
					// The returned "transferFlowNo" becomes the order id; a response without it is
					// only logged.
					queryOrderStatus(jsonObject.getString("transferFlowNo"));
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
	 * Opens BindCardResultActivity with the order id, amount and "cardno" extra, with needQuery
	 * true and isVoucher false.
	 */
	private void queryOrderStatus(String orderId) {
		Bundle bundle = new Bundle();
		bundle.putString("orderId", orderId);
		bundle.putString("txtAmt", GlobalAppliction.instance.openAmt);
		bundle.putBoolean("isVoucher", false);
		bundle.putInt("addId", 3);
		bundle.putBoolean("needQuery", true);
		bundle.putString("cardno",this.getIntent().getExtras().getString("cardno"));
		starttargetActivity(BindCardResultActivity.class, bundle);
	}
	

}
