package com.belmevia.sdk.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* Collects written bytes and returns them as a UTF-8 string,
* independent of the default charset.
*/
public final class StringOutputStream extends OutputStream {

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public final void write(final int b) throws IOException {
		buffer.write(b);
	}

	public final String toString() {
		String ret = null;
		try {
		ret = buffer.toString("utf-8");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
