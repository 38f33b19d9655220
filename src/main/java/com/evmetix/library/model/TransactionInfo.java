package com.evmetix.library.model;

/**
 * One purchase seen by the card: amount in yuan, time in milliseconds, terminal id in hex.
 */
public class TransactionInfo {

	private String amount;
	private String datetime;
	private String deviceId;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
