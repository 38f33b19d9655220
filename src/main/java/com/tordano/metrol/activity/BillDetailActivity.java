/*
 * Shows one transaction from the intent extras: "bill" as a serialized BillDetail, plus
 * "cardtype". onCreate binds the text views in initView before initData fills them through
 * setData, because initData writes into those fields. Type labels and amount formatting depend on
 * the card type, as in the list screen. A failed JIADUBAO recharge whose rechargeFlag is "0"
 * reveals a voucher button. voucher then opens VoucherOrderActivity with the trade number read
 * back from the screen.
 */
package com.tordano.metrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.Utils.Arithmetic;
import com.tordano.metrol.Utils.DateUtil;
import com.tordano.metrol.config.CardType;
import com.tordano.metrol.model.BillDetail;

import java.text.DecimalFormat;

public class BillDetailActivity extends BaseActivity {

	private TextView transTime;
	private TextView transType;
	private TextView transState;
	private TextView transFee;
	private TextView transNo;
	
	private int cardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_detail_activity);
		initView();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = null;
		// Missing extras leave every field blank. When a bundle exists, it must carry a non-null
		// "bill".
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {
			
			cardType=bundle.getInt("cardtype");
			BillDetail bill = (BillDetail) bundle.getSerializable("bill");
			String mTransType=null;
			String  mTransTypeMsg="";
			String  mTransState="";
			
			if(cardType==CardType.JIADUBAO){
				
				mTransType = bill.getTRADE_TYPE();
				
				// Unknown JIADUBAO codes leave the label as the empty default.
				if(mTransType.equals("000101"))
					
					mTransTypeMsg="云账户充值";
				else if(mTransType.equals("000102"))
					
					mTransTypeMsg="云账户扣款";
				else if(mTransType.equals("000201"))
					mTransTypeMsg="云卡账户加值";
					else if(mTransType.equals("000202"))
					mTransTypeMsg="云卡账户扣款";
					
				else if(mTransType.equals("999999"))
					mTransTypeMsg="手续费";
				
				mTransState=bill.getTRANSFER_MSG();
				
			}else{
			
			mTransType = bill.getTRADE_TYPE();
			
			  // Non-JIADUBAO two-digit codes: "01" and "02" share the recharge label. Any
			  // unmatched code is shown as a consumption.
			  if(mTransType.equals("01")){
				  
				  mTransTypeMsg = "充值";
			  }else if(mTransType.equals("02")){
				  

				  mTransTypeMsg = "充值";
			  }else if(mTransType.equals("03")){
				  

				  mTransTypeMsg = "赠送充值";
			  }else if(mTransType.equals("04")){
				  

				  mTransTypeMsg = "账户解冻";
			  }else if(mTransType.equals("05")){
				  

				  mTransTypeMsg = "账户冻结";
			  }else {
				  
				  mTransTypeMsg = "消费";
			  }
			  
			  mTransState="交易完成";
			  
			}
			 String mTransTime=DateUtil.dateToString(DateUtil.stringtoDate(bill.getTRADE_DATETIME(), "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss");
			 String mTransAmount = bill.getTRANS_AMOUNT();
			 String mTransNo = bill.getTRADE_NO();
			
			setData(transTime, mTransTime);
			setData(transType, mTransTypeMsg);
			
			setData(transState, mTransState);
			
			// JIADUBAO amounts are shown as received. Others are scaled from hundredths, so "250"
			// shows "2.50".
			if(cardType==CardType.JIADUBAO)
			setData(transFee, mTransAmount);
			else
			setData(transFee, getDoubleValue(mTransAmount));
			
			setData(transNo, mTransNo);
			
			// The list screen sets rechargeFlag for failed JIADUBAO records. Only a flag of
			// exactly "0" makes the voucher button visible.
			if(!TextUtils.isEmpty(bill.getRechargeFlag())){
				
				if(bill.getRechargeFlag().equals("0"))
				findViewById(R.id.btn_voucher).setVisibility(View.VISIBLE);
			}
			
		}
	}

	private void initView() {
		transTime = getView(R.id.tv_time);
		transType = getView(R.id.tv_transtype);
		transState = getView(R.id.tv_state);
		transFee = getView(R.id.tv_transamount);
		transNo = getView(R.id.tv_transno);
	
	}
	

	
	/**
	 * Passes the logged-in account number, not the bill's card. The flow number comes from the
	 * transNo view, so this only works after initData has filled it.
	 */
	private void voucher(View v) {
				
		Bundle bundle = new Bundle();
		
		bundle.putInt("cardtype", cardType);
		bundle.putString("cardno", GlobalAppliction.instance.userInfo.getAccountNo());
		
		
		bundle.putBoolean("recharge", true);
		
		bundle.putString("rechargeflowno", transNo.getText().toString());
				
		starttargetActivity(VoucherOrderActivity.class, bundle);		
		
		
	}
	

	private TextView getView(int id) {
		return (TextView) findViewById(id);
	}
	
	/**
	 * Null or blank becomes "0", then the value times 0.01 through Arithmetic.mul is formatted as
	 * "0.00". Non-numeric input throws NumberFormatException.
	 */
	public String getDoubleValue(String value){
		if(value==null){
			value = "0";
		}
		if(value.trim().equals("")){
			value = "0";
		}
		DecimalFormat decimalValue=new DecimalFormat("0.00");
		double returnValue=Arithmetic.mul(Double.parseDouble(value.toString()), 0.01);
		return decimalValue.format(returnValue);
	}
	/**
	 * Null or empty data clears the view instead of leaving its old text.
	 */
	private void setData(TextView textView,String data){
		textView.setText(TextUtils.isEmpty(data)?"":data );
	}
	
}
