/*
 * Computes an HMAC-MD5 over UTF-8 text with a UTF-8 key and returns it as hex text.
 */
package com.tordano.metrol.Utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMacMD5 {
	/**
	 * @return HmacMD5(key, data)的小写十六进制
	 */
	public static String getHmacMd5Str(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
			byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255 so each byte prints as
				// exactly two hex digits; the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Utils.printException(e);
			// Failure yields an empty string, not null.
			return "";
		}
	}
}
