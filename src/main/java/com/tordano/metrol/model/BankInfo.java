/*
 * Bean for one bound bank card: three String fields with plain getters and setters and no checks.
 */
package com.tordano.metrol.model;

/**
 * 绑定的银行卡；bankType为"储蓄卡"或"信用卡"
 */
public class BankInfo {
	private String bankName;
	private String bankNo;
	private String bankType;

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

	public String getBankType() {
		return bankType;
	}

	public void setBankType(String bankType) {
		this.bankType = bankType;
	}
}
