/*
 * Stand-in for the outside class Decoder.BASE64Decoder (a copy of sun.misc.BASE64Decoder), as called by
 * com.tordano.metrol.Utils.NetparamsHelper. Hands on to java.util.Base64; line breaks are ignored.
 */
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
