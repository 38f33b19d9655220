/*
 * Shows a top-up order for a card type and pays it. When the account balance covers the amount it
 * goes straight to the result screen. Otherwise it charges only the shortfall to a bound bank
 * card, chosen from a dialog when more than one is bound. The payment request returns a transfer
 * flow number, which is handed to BindCardResultActivity for a status check. When no bank card is
 * bound, the user is sent to bind one instead. Shared fields carry the amount and the chosen card
 * between the click handlers and the asynchronous callbacks.
 */
package com.tordano.metrol.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.VerifyPWReq;
import com.tordano.metrol.RequestModel.VoucherRequest;
import com.tordano.metrol.Utils.Sha1;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值订单
 * 
 * @ClassName: VoucherOrderActivity
 */
public class VoucherOrderActivity extends BaseActivity {

	/**
	 * The "cardtype" extra, or -1 when it is absent; only 3 has a branch in initView.
	 */
	int addId;
	/**
	 * txtAmt keeps "0.01" only when the activity starts with no extras at all.
	 */
	String goodsName, orderId, txtAmt = "0.01";
	String orderAmt;// 订单金额，txtAmt为本次要付的金额
	boolean isVoucher;
	Button next;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher_order);
		initView();
	}

	/**
	 * 订单详情
	 */
	private void initView() {
		
		next = (Button) findViewById(R.id.btn_next);
		
		// With extras present but no "amount" key, txtAmt becomes null and the amount parsing
		// below fails.
		if (getIntent().getExtras() != null) {
			txtAmt = getIntent().getExtras().getString("amount");
			Utils.print("txtAmt--" + txtAmt);
			addId = getIntent().getExtras().getInt("cardtype", -1);
			isVoucher = getIntent().getExtras().getBoolean("isVoucher");
		}
		// orderAmt keeps the full amount because next may shrink txtAmt to the unpaid part.
		orderAmt = txtAmt;

		// Any value other than 3 leaves the layout's default texts in place.
		switch (addId) {

		case 3: // 广州地铁卡
			if (isVoucher) {
				goodsName = "广州地铁云卡激活";
			
				((TextView) findViewById(R.id.tv_cardtype))
						.setText("广州地铁云卡");
				((TextView) findViewById(R.id.tv_order_title))
						.setText("充值");
				((TextView) findViewById(R.id.tv_order_content))
						.setText("绑定支付方式");
				if (isBindBankCard()) {
					// 已绑定银行卡
					String payway = getPayWay();
					BankInfo bank = GlobalAppliction.instance.userInfo
							.getBindcards().get(0);
					// For the "云账户" pay way, the label shows the first bound card instead, e.g. a
					// number ending 1234 shows as "Name (**** 1234)".
					if (payway.equals("云账户")) {
						payway = String.format("%s (**** %s)", bank.getBankName(), bank.getBankNo().substring(bank.getBankNo().length() - 4));
					}
					((TextView) findViewById(R.id.tv_order_content)).setText(payway);
				}
				((TextView) findViewById(R.id.tv_balance))
						.setText(String.format("%.2f", Float.valueOf(txtAmt)));
			} else {
				goodsName = "广州地铁云卡激活";
				((TextView) findViewById(R.id.tv_cardtype))
						.setText("广州地铁云卡");
				((TextView) findViewById(R.id.tv_cardtype))
						.setText("广州地铁云卡");
				((TextView) findViewById(R.id.tv_balance))
						.setText(String.format("%.2f", Float.valueOf(txtAmt)));
			}
			break;
		}

	}

	/**
	 * Starts on the UnionPay option; click changes it, and next acts only while it is
	 * R.id.yinlian.
	 */
	private int clickId = R.id.yinlian;

	/**
	 * 立即支付
	 */
	public void next(View v) {

		// txtAmt is reset to the full order amount on each tap, so a shortfall computed on an
		// earlier tap is not reused.
		if (clickId == R.id.yinlian) {
			// 银联
			txtAmt = orderAmt;

			if (isBindBankCard()) {
				// 已绑定银行卡

				Float balance = Float.valueOf(GlobalAppliction.instance.userInfo
						.getBalance());

				System.out.println(GlobalAppliction.instance.userInfo
						.getBalance());
				// Float comparison of balance and amount; an equal balance counts as enough and
				// needs no card.
				if (balance >= Float.valueOf(txtAmt)) {
					// 余额足够支付
					Bundle bundle = new Bundle();
					bundle.putString("orderId", orderId);
					bundle.putString("txtAmt", txtAmt);
					bundle.putBoolean("isVoucher", isVoucher);
					bundle.putInt("addId", addId);
					bundle.putBoolean("needQuery", false);
					bundle.putString("cardno",
							getIntent().getExtras().getString("cardno"));
					starttargetActivity(BindCardResultActivity.class, bundle);
				} else {
					// 余额小于支付额
					Float f_txtamt =  Float.valueOf(txtAmt);
					// The card is charged only the difference, e.g. 50.00 due with 20.50 balance
					// leaves "29.5".
					txtAmt =String.valueOf(f_txtamt - balance) ;
					Utils.print("txtAmt--" + txtAmt);
					// Several bound cards open a chooser; a single card is used directly.
					if (GlobalAppliction.instance.userInfo.getBindcards()
							.size() > 1) {
						// 选择支付方式
						choose_bankno();
					} else {
						bankNo = GlobalAppliction.instance.userInfo
								.getBindcards().get(0).getBankNo();
						setPayWay(bankNo);
						payRequest();
					}
				}
			} else {
				// 绑卡
				Bundle bundle = new Bundle();
				// Without a bound card, the user goes to BindCardComfirmActivity with isVoucher
				// true and no payment is made.
				bundle.putBoolean("isVoucher", true);
				starttargetActivity(BindCardComfirmActivity.class, bundle);
			}
		}

	}

	/**
	 * 点击选择支付方式
	 */
	public void click(View v) {
		changeBg(v.getId());
		clickId = v.getId();
	}

	/**
	 * Clears the UnionPay tick first, then sets it again only when that option was the one tapped.
	 */
	private void changeBg(int id) {

		((ImageView) findViewById(R.id.iv_yinlian))
				.setImageResource(R.drawable.weixuanzhong);

		switch (id) {
		case R.id.yinlian:
			((ImageView) findViewById(R.id.iv_yinlian))
					.setImageResource(R.drawable.xuanzhong);
			break;
		default:
			break;
		}
	}

	/**
	 * Set by next or by the chooser dialog before payRequest reads it as the paying account.
	 */
	String bankNo;

	/**
	 * 选择银行卡
	 */
	public void choose_bankno() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("选择支付方式");

		ArrayList<BankInfo> banks = GlobalAppliction.instance.userInfo
				.getBindcards();
		// Labels follow getBindcards order, so the tapped index `which` selects the same card in
		// onClick.
		String[] ways = new String[banks.size()];
		for (int i = 0; i < banks.size(); i++) {
			BankInfo bankInfo = banks.get(i);
			ways[i] = String.format("%s  %s (%s)", bankInfo.getBankName(), bankInfo.getBankType(),
					bankInfo.getBankNo().substring(bankInfo.getBankNo().length() - 4));
		}

		builder.setItems(ways, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 点击后的监听
				BankInfo bank = GlobalAppliction.instance.userInfo
						.getBindcards().get(which);
				// Stores the chosen card and shows it in the order line before paying.
				bankNo = bank.getBankNo();
				setPayWay(bankNo);
				String payway = String.format("%s (**** %s)", bank.getBankName(), bank.getBankNo().substring(bank.getBankNo().length() - 4));
				((TextView) findViewById(R.id.tv_order_content)).setText(payway);
				payRequest();
			}

		});
		builder.show();
	}

	/**
	 * 验证密码
	 */
	public void verify_pwd(String passwd) {

		VerifyPWReq req = new VerifyPWReq();
		req.tranCode = ApiCode.VERIFY_PW;
		req.actionType = "02";
		req.customerId = GlobalAppliction.instance.userInfo.getCustomerId();
		// Only the SHA digest of the entered password is sent, with action type "02".
		req.tranPassword = Sha1.getSHA(passwd);

		NetRequestUtils.callNetRequestPost(req.getJsonParams(),
				VoucherOrderActivity.this, true, new NetRequestLisener() {
					@Override
					public void success(String result) {

						// UnionPay goes on to the card payment; any other option opens the result
						// screen with needQuery false.
						if (clickId == R.id.yinlian) {
							// 银联付款
							payRequest();
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("orderId", orderId);
							bundle.putString("txtAmt", txtAmt);
							bundle.putBoolean("isVoucher", isVoucher);
							bundle.putInt("addId", addId);
							bundle.putBoolean("needQuery", false);
							bundle.putString("cardno",getIntent().getExtras().getString("cardno"));
							starttargetActivity(
									BindCardResultActivity.class, bundle);
						}
					}

					@Override
					public void error(String error) {
						showToast( error);
					}
				});
	}

	public void payRequest() {
		// The button stays disabled until either callback re-enables it, so a second tap cannot
		// send a duplicate payment.
		next.setEnabled(false);
		VoucherRequest voucherRequest = new VoucherRequest();
		voucherRequest.tranCode = "pay_action_000008";
		voucherRequest.customerId = GlobalAppliction.instance.userInfo
				.getCustomerId();
		voucherRequest.accountNo = GlobalAppliction.instance.userInfo
				.getAccountNo();
		voucherRequest.payAccountNo = bankNo;
		// Yuan are converted to whole cents, e.g. "29.5" × 100 gives "2950".
		voucherRequest.transferAmount = String.format("%.0f",
                Float.valueOf(txtAmt)*100);
		voucherRequest.actionFlag = "01";
		voucherRequest.payChannel = "1001";
		NetRequestUtils.callNetRequestPost(voucherRequest.getJsonParams(),
				VoucherOrderActivity.this, true, new NetRequestLisener() {
					@Override
					public void success(String result) {
						VoucherOrderActivity.this.next.setEnabled(true);
						try {

							JSONObject jsonObject = new JSONObject(result);
							// A reply without transferFlowNo only prints the stack trace, and the
							// user stays on this screen.
							queryOrderStatus(jsonObject
									.getString("transferFlowNo"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(String error) {
						VoucherOrderActivity.this.next.setEnabled(true);
						showToast( error);
					}
				});

	}

	/**
	 * 查询订单状态
	 */
	private void queryOrderStatus(String orderId) {
		// Here orderId is the transfer flow number, and needQuery true asks the result screen to
		// check its status.
		Bundle bundle = new Bundle();
		bundle.putString("orderId", orderId);
		bundle.putString("txtAmt", txtAmt);
		bundle.putBoolean("isVoucher", isVoucher);
		bundle.putInt("addId", addId);
		bundle.putBoolean("needQuery", true);
		bundle.putString("cardno", getIntent().getExtras().getString("cardno"));
		starttargetActivity(BindCardResultActivity.class, bundle);
	}
}
