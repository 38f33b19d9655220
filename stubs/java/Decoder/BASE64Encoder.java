/*
 * Stand-in for the outside class Decoder.BASE64Encoder (a copy of sun.misc.BASE64Encoder), as called by
 * com.tordano.metrol.Utils.NetparamsHelper. Hands on to java.util.Base64 and keeps the old line layout:
 * "\n" after every 76 characters and at the end, since the metro API signature is computed over that text.
 */
package Decoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {
	public String encodeBuffer(byte[] buf) {
		return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(buf) + "\n";
	}
}
