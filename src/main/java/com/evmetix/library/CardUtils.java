package com.evmetix.library;

import android.util.Log;

/**
 * Debug logging (only while CloudCard.DEBUG is on) and hex/byte helpers.
 */
public class CardUtils {

	private static final String TAG = "CloudCard";

	public static void print(String msg) {
		if (CloudCard.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void printLog(String msg) {
		if (CloudCard.DEBUG) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void printException(Exception e) {
		if (CloudCard.DEBUG) {
			Log.e(TAG, String.valueOf(e), e);
		}
	}

	/**
	 * Upper-case hex without separators; null gives "".
	 */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * "9000" gives {0x90, 0x00}.
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * Big-endian int of the first four bytes.
	 */
	public static int byteToInt2(byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}
}
