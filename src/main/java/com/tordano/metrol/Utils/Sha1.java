/*
 * Computes the SHA-1 digest of UTF-8 text and returns it as lowercase hex.
 */
package com.tordano.metrol.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {
	/**
	 * @return SHA-1摘要的小写十六进制（40位）
	 */
	public static String getSHA(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from printing as eight hex digits, so 20
				// digest bytes give exactly 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Utils.printException(e);
		} catch (UnsupportedEncodingException e) {
			Utils.printException(e);
		}
		// Both caught failures fall through to an empty string, never null.
		return "";
	}
}
