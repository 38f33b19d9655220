/*
 * Bean for one bankable choice: three String fields with plain getters and setters and no checks.
 */
package com.tordano.metrol.model;

/**
 * 可绑定的银行；bankWay为"0"时是储蓄卡，否则是信用卡
 */
public class BankCardType {
	private String bankName;
	private String bankNo;
	private String bankWay;

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankNo() {
		return bankNo;
	}

	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}

	public String getBankWay() {
		return bankWay;
	}

	public void setBankWay(String bankWay) {
		this.bankWay = bankWay;
	}
}
