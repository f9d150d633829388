package com.belrarex.zula;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole (server reply) stream into a String.
 */
public class StreamUtils {

	/**
	 * Reads to the end as UTF-8 and closes the stream.
	 */
	public static String readToString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				baos.write(buffer, 0, n);
			}
			return baos.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
