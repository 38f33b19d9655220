/*
 * Shows one linked card chosen by the "cardtype" and "cardno" intent extras, and adjusts its
 * label, icon and visible actions to the card type. Taps on those actions are routed through
 * click. Unbinding goes through deleteCard, which on success removes the card from the shared user
 * info in GlobalAppliction, moves the pay way to the first remaining card, and calls queryRequest
 * to rebuild the stored card numbers from the server before returning to SplashActivity. update
 * runs the same account-list query, also replaces the stored bound-card list, and refreshes the
 * combined balance text.
 */
package com.tordano.metrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synenor.metrolpay.R;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.DeleteCardReq;
import com.tordano.metrol.RequestModel.QueryRequest;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.CardType;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.model.CardDetail;
import com.tordano.metrol.model.QueryCardsResponse;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import java.util.ArrayList;

public class CardDetailActivity extends BaseActivity {

	/**
	 * Card number from the "cardno" extra; it is read again on every resume and used by the bill,
	 * pay-way and delete actions.
	 */
	String cardNo;
	/**
	 * One of the CardType constants, falling back to CardType.GUANGZDT when the intent has no
	 * "cardtype" extra.
	 */
	int cardType;
	int pw_logos[];
	String ways[];
	/**
	 * Set only in the CardType.BANKCARD case, from the "bankno" extra.
	 */
	String bankno;
	private String strTemp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets onResume, which runs after this, rebuild the screen from the
		// newest extras instead of those of the first launch.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initView runs on every resume rather than once in onCreate, so a reused activity shows
		// the card from the current intent.
		initView();
	}

	private void initView() {

		cardType = getIntent().getIntExtra("cardtype", CardType.GUANGZDT);
		cardNo = getIntent().getStringExtra("cardno");
		((TextView) findViewById(R.id.tv_balance)).setText(getBalance());
		switch (cardType) {
		case CardType.GUANGZDT:
			((TextView) findViewById(R.id.tv_cardtype)).setText("广州地铁");
			((ImageView) findViewById(R.id.iv_cardtype))
					.setBackgroundResource(R.drawable.cd_ditie);
			// This card can neither be unbound nor set as pay way here, so both actions are
			// hidden, and the instruction row shows the app version.
			findViewById(R.id.delete).setVisibility(View.GONE);
			findViewById(R.id.setpayway).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_instruction))
					.setText("说明             ver: "
							+ Utils.getSoftVersion(this));
			break;
		// Bank cards are labelled by their last four digits, e.g. "6222000012345678" shows as "银联卡
		// (**** 5678)"; bill and balance are hidden.
		case CardType.BANKCARD:

			((TextView) findViewById(R.id.tv_cardtype)).setText(String.format(
					"%s (**** %s)", "银联卡",
					cardNo.substring(cardNo.length() - 4)));
			((ImageView) findViewById(R.id.iv_cardtype))
					.setBackground(null);
			findViewById(R.id.bill).setVisibility(View.GONE);
			findViewById(R.id.tv_balance).setVisibility(View.GONE);
			bankno = getIntent().getStringExtra("bankno");
			break;
		// The cloud account keeps the bill and pay-way actions but cannot be unbound.
		case CardType.JIADUBAO:

			((TextView) findViewById(R.id.tv_cardtype)).setText("云账户");
			findViewById(R.id.delete).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.iv_cardtype))
					.setBackgroundResource(R.drawable.cd_jiadubao);
			break;
		default:
			break;
		}
	}

	/**
	 * Shared tap handler for the action views, chosen by view id; the bundle is filled only by the
	 * branches that start another screen.
	 */
	public void click(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.bill:
			bundle.putInt("cardtype", cardType);
			bundle.putString("cardno", cardNo);
			starttargetActivity(BillActivity.class, bundle);
			break;
		case R.id.setpayway:
			// The cloud account is set as pay way by its display label, any other card by its
			// number.
			if (cardType == CardType.JIADUBAO) {
				setPayWay("云账户");
			} else {				
				savePayWay(cardNo);
			}
			break;
		case R.id.delete:
			// Unbinding needs confirmation: the first button only closes the dialog, the second
			// sends the delete request and then closes it.
			showDoubleDialog("解绑", "您确定要解除绑定该卡吗？", "不了", "确定",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dimissDialog();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteCard(cardNo);
							dimissDialog();
						}
					});
			break;
		case R.id.instruction:
			// The "title" value picks the page CreditLicenceActivity loads: "metro" for this card
			// type, "bank_card" for every other type.
			if (cardType == CardType.GUANGZDT) {
				// 地铁
				bundle.putString("title", "metro");
				starttargetActivity(CreditLicenceActivity.class, bundle);
			} else {
				bundle.putString("title", "bank_card");
				starttargetActivity(CreditLicenceActivity.class, bundle);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the unbind request; the shared card list is changed only after the server reports
	 * success.
	 */
	private void deleteCard(final String cardno) {
		DeleteCardReq req = new DeleteCardReq();
		req.accountNo = cardno;
		req.customerId = getCustomerId();
		req.tranCode = ApiCode.DELETE_CARD;

		NetRequestUtils.callNetRequestPost(req.getJsonParams(), this, true,
				new NetRequestLisener() {
					@Override
					public void success(String result) {
						// Removes the first bound card whose number matches and then breaks, so
						// one entry is dropped even if numbers repeat.
						for (int i = 0; i < GlobalAppliction.instance.userInfo
								.getBindcards().size(); i++) {
							BankInfo bankInfo = GlobalAppliction.instance.userInfo
									.getBindcards().get(i);
							if (cardno.equals(bankInfo.getBankNo())) {
								GlobalAppliction.instance.userInfo
										.getBindcards().remove(i);

								// When cards remain, the new first card becomes both the selected
								// and the saved pay way; with none left the pay way is not
								// changed.
								if (GlobalAppliction.instance.userInfo
										.getBindcards().size() > 0) {
									setPayWay(GlobalAppliction.instance.userInfo
											.getBindcards().get(0).getBankNo());
									savePayWay(GlobalAppliction.instance.userInfo
											.getBindcards().get(0).getBankNo());
								}
								// The refresh runs only when a matching card was removed; with no
								// match the loop ends without one.
								queryRequest();
								break;
							}
						}
					}

					@Override
					public void error(String error) {
						showToast(error);
					}
				});
	}

	/**
	 * Fetches all bound accounts after an unbind and rebuilds the stored card numbers through
	 * clearCards and addCard before going back to SplashActivity.
	 */
	public void queryRequest() {
		QueryRequest request = new QueryRequest();
		request.tranCode = ApiCode.GET_ACCOUNT_LIST;
		request.customerId = getCustomerId();
		request.queryType = "00";// 查询全部卡
		request.pageFlag = "0";
		request.queryFlag = "1";

		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, true,
				new NetRequestLisener() {

					@Override
					public void success(String result) {
						Gson gson = new Gson();
						QueryCardsResponse queryCardsResponse = gson.fromJson(
								result, QueryCardsResponse.class);

						// Clearing first makes cards that are gone on the server disappear from
						// the stored list.
						clearCards();

						ArrayList<BankInfo> cardnos = new ArrayList<BankInfo>();

						for (CardDetail cardDetail : queryCardsResponse
								.getiUserBindAccountIcoll()) {

							// Entries with no account type are skipped; the one with record type
							// "03" supplies the cloud account number and its total balance.
							if (cardDetail.getAccountType() == null) {
								if (cardDetail.getRecType().equals("03")) {// 查询云账户时为空
									GlobalAppliction.instance.userInfo
											.setAccountNo(cardDetail
													.getAccountNo());
									GlobalAppliction.instance.userInfo
											.setBalance(cardDetail
													.getTotalBalance());
								}
								continue;
							}
							// Types "10", "30" and "03" are stored with addCard(0, ...), labelled
							// 储蓄卡 for "10" and 信用卡 otherwise. Type "60" is stored with addCard(3,
							// ...) and kept as the GZ card, and any other type is ignored.
							if (cardDetail.getAccountType().equals("10")
									|| cardDetail.getAccountType().equals("30")
									|| cardDetail.getAccountType()
											.equals("03")) {

								BankInfo bankInfo = new BankInfo();
								bankInfo.setBankName(cardDetail.getBankName());
								bankInfo.setBankNo(cardDetail.getAccountNo());
								bankInfo.setBankType(cardDetail.getAccountType()
										.equals("10") ? "储蓄卡" : "信用卡");

								cardnos.add(bankInfo);
								addCard(0, cardDetail.getAccountNo());
							} else if (cardDetail.getAccountType().equals("60")) {
								// 广州地铁
								addCard(3, cardDetail.getAccountNo());
								GlobalAppliction.instance.userInfo
										.setGzCard(cardDetail);
							}
						}
						// The success toast and the return to SplashActivity come only after the
						// list has been rebuilt.
						showToast("删除成功");
						starttargetActivity(SplashActivity.class, null);
					}

					@Override
					public void error(String error) {
						showToast(error);
					}
				});
	}

	/**
	 * Runs the same account-list query as queryRequest, but also replaces the stored bound cards,
	 * refreshes the balance and marks the user as logged in.
	 */
	public void update(View view) {
		QueryRequest request = new QueryRequest();
		request.tranCode = ApiCode.GET_ACCOUNT_LIST;
		request.customerId = getCustomerId();
		request.queryType = "00";// 查询全部卡
		request.pageFlag = "0";
		request.queryFlag = "1";
		NetRequestUtils.callNetRequestPost(request.getJsonParams(), this, true,
				new NetRequestLisener() {

					@Override
					public void success(String result) {

						Gson gson = new Gson();

						QueryCardsResponse queryCardsResponse = gson.fromJson(
								result, QueryCardsResponse.class);

						clearCards();// 重新选择绑定卡，清空卡号列表

						// Stays null unless the response has the record-type "03" entry, and it
						// gates the balance update below.
						String saveBalance = null;

						ArrayList<BankInfo> cardnos = new ArrayList<BankInfo>();

						for (CardDetail cardDetail : queryCardsResponse
								.getiUserBindAccountIcoll()) {

							if (cardDetail.getAccountType() == null) {
								if (cardDetail.getRecType().equals("03")) {// 查询云账户时为空
									GlobalAppliction.instance.userInfo
											.setAccountNo(cardDetail
													.getAccountNo());
									GlobalAppliction.instance.userInfo
											.setBalance(cardDetail
													.getTotalBalance());
									saveBalance = cardDetail.getTotalBalance();
								}
								continue;
							}
							if (cardDetail.getAccountType().equals("10")
									|| cardDetail.getAccountType().equals("30")
									|| cardDetail.getAccountType()
											.equals("03")) {

								BankInfo bankInfo = new BankInfo();
								bankInfo.setBankName(cardDetail.getBankName());
								bankInfo.setBankNo(cardDetail.getAccountNo());
								bankInfo.setBankType(cardDetail.getAccountType()
										.equals("10") ? "储蓄卡" : "信用卡");

								cardnos.add(bankInfo);
								addCard(0, cardDetail.getAccountNo());
							} else if (cardDetail.getAccountType().equals("60")) {
								// 广州地铁
								addCard(3, cardDetail.getAccountNo());
								GlobalAppliction.instance.userInfo
										.setGzCard(cardDetail);
							}
						}

						// Unlike in queryRequest, the rebuilt bank list replaces the stored bound
						// cards here.
						GlobalAppliction.instance.userInfo
								.setBindcardnos(cardnos);

						// The total adds the cloud balance to the stored GZ card balance, e.g.
						// "10.5" and "2.25" give "¥ 12.75 元", so a GZ card must already be stored.
						if (!TextUtils.isEmpty(saveBalance)) { // 判断是否绑定地铁卡
							((TextView) findViewById(R.id.tv_balance))
									.setText(String
											.format("¥ %.2f 元",
													Float.valueOf(saveBalance)
															+ Float.valueOf(GlobalAppliction.instance.userInfo
																	.getGzCard()
																	.getTotalBalance())));

							// The base-class balance is updated only when hasGZ reports a GZ card.
							if (hasGZ()) {
								setBalance(String.format("¥ %.2f 元",
										Float.valueOf(saveBalance)
												+ Float.valueOf(GlobalAppliction.instance.userInfo
														.getGzCard()
														.getTotalBalance())));
							}
						}

						// Reached whether or not a balance was found.
						setLoginStatus(true);

					}

					@Override
					public void error(String error) {
						showToast(error);
					}
				});
	}
}
