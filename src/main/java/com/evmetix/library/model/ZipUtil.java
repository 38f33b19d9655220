/*
 * Turns gzip data carried in a string back into UTF-8 text.
 */
package com.evmetix.library.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ZipUtil {

	/**
	 * The gzip bytes, one per char (ISO-8859-1), unpacked to UTF-8 text.
	 */
	public static String uncompress(String iso8859) throws IOException {
		// ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes. Any char above 255 becomes a
		// replacement byte, and gzip decoding then fails with IOException.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(iso8859.getBytes("ISO-8859-1")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
