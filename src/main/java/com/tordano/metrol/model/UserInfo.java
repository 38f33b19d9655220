/*
 * Mutable holder for the signed-in user: identifiers, cloud balance as text, bound bank cards and
 * per-line metro cards. Its defaults spare callers null checks, since an empty card list and a
 * blank gzCard exist from construction.
 */
package com.tordano.metrol.model;

import java.util.ArrayList;

/**
 * 当前登录用户的信息，只保存在内存中
 */
public class UserInfo {
	private String customerId;
	private String phonenum;
	// 注册时使用的区号
	private String areaCode = "86";
	// 云账户号
	private String accountNo;
	// 云账户余额（元）
	private String balance;
	// 已绑定的银行卡
	private ArrayList<BankInfo> bindcards = new ArrayList<BankInfo>();
	// 未开通地铁卡时余额为0
	private CardDetail gzCard = new CardDetail();
	private CardDetail jxCard;
	private CardDetail whCard;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	/**
	 * Returns the live list, so a caller adding or removing cards changes this user's state
	 * directly.
	 */
	public ArrayList<BankInfo> getBindcards() {
		return bindcards;
	}

	public void setBindcardnos(ArrayList<BankInfo> bindcards) {
		this.bindcards = bindcards;
	}

	public CardDetail getGzCard() {
		return gzCard;
	}

	/**
	 * Accepts null, which would replace the non-null default set above.
	 */
	public void setGzCard(CardDetail gzCard) {
		this.gzCard = gzCard;
	}

	public void setJxCard(CardDetail jxCard) {
		this.jxCard = jxCard;
	}

	public void setWhCard(CardDetail whCard) {
		this.whCard = whCard;
	}
}
