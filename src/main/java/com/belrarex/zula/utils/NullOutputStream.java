/*
 * An OutputStream that silently discards every byte written to it.
 */
package com.belrarex.zula.utils;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	@Override
	public void write(int oneByte) throws IOException {}

}
