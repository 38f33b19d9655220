/*
 * Read-only view of one bound account entry: it has getters but no setters, so its fields are
 * filled only by reflection-based parsing or keep their initial values.
 */
package com.tordano.metrol.model;

/**
 * iUserBindAccountIcoll中的一项（Gson按字段名解析）。accountType为null且recType为"03"是云账户，
 * "10"/"30"是银行卡，"60"是广州地铁卡
 */
public class CardDetail {
	private String accountType;
	private String recType;
	private String accountNo;
	// 余额（元），未列出时为0
	private String totalBalance = "0";
	private String bankName;

	public String getAccountType() {
		return accountType;
	}

	public String getRecType() {
		return recType;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public String getTotalBalance() {
		return totalBalance;
	}

	public String getBankName() {
		return bankName;
	}
}
