/*
 * Parses a card data record into display strings: a hex token, a formatted balance, a logical id
 * and an imprint id, each taken from a fixed offset.
 */
package com.evmetix.library.model;

import com.evmetix.library.CardUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

public class TransportationCard {

	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own instance.
	 */
	private final ThreadLocal<DecimalFormat> format = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat initialValue() {
			return new DecimalFormat("###,##0.00");
		}
	};

	/**
	 * Treats the value as hundredths, e.g. 123456 gives "1,234.56" and 5 gives "0.05".
	 */
	public String convert(byte[] balanceBuf) throws ParseException {

		float tmp = CardUtils.byteToInt2(balanceBuf);
		return format.get().format(tmp / 100f);
	}

	public void setData(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		CardUtils.print(CardUtils.toHexString(bytes));
		// Reads up to byte 63, so the array needs at least 64 bytes; a shorter one makes arraycopy
		// throw, and nothing here catches it.
		byte[] balanceBuf = new byte[4];
		System.arraycopy(bytes, 42, balanceBuf, 0, 4);
		try {
			balance = convert(balanceBuf);
		} catch (ParseException e) {
			balance = "余额异常";
			e.printStackTrace();
		}
		byte[] logicIdBuf = new byte[8];
		System.arraycopy(bytes, 46, logicIdBuf, 0, 8);
		logicId = CardUtils.toHexString(logicIdBuf);

		byte[] tokenBuf = new byte[16];
		System.arraycopy(bytes, 2, tokenBuf, 0, 16);
		token = CardUtils.toHexString(tokenBuf);
		byte[] imprintIdBuf = new byte[10];
		System.arraycopy(bytes, 54, imprintIdBuf, 0, 10);
		imprintId = CardUtils.toHexString(imprintIdBuf);
	}

	private String balance;
	private String logicId;
	private String token;

	public String getBalance() {
		return balance;
	}

	public String getLogicId() {
		return logicId;
	}

	public String getToken() {
		return token;
	}

	public String getImprintId() {
		return imprintId;
	}

	private String imprintId;
}
