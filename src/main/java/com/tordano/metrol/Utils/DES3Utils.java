/*
 * Encrypts or decrypts whole byte arrays with Triple DES in ECB mode and PKCS5 padding, building a
 * fresh key and Cipher from Config.key on every call; padding rounds output up to 8-byte blocks,
 * so 10 bytes encrypt to 16.
 */
package com.tordano.metrol.Utils;

import com.tordano.metrol.config.Config;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 地铁接口的3DES加解密，密钥为Config.key（24字节）
 */
public class DES3Utils {
	private static final String ALGORITHM = "DESede";

	public static byte[] encryptMode(byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, src);
	}

	public static byte[] decryptMode(byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, src);
	}

	/**
	 * Any failure, such as a key that is not 24 bytes or ciphertext whose length is not a multiple
	 * of 8, is logged and returns null, so callers must check.
	 */
	private static byte[] doFinal(int mode, byte[] src) {
		try {
			SecretKeySpec key = new SecretKeySpec(Config.key.getBytes("UTF-8"), ALGORITHM);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(src);
		} catch (Exception e) {
			Utils.printException(e);
			return null;
		}
	}
}
