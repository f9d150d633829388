/* Stand-in for the VoIP SDK's IdGenerator, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

	private final AtomicInteger last = new AtomicInteger();

	/**
	 * 1, 2, 3, ... for this generator.
	 */
	public int nextId() {
		return last.incrementAndGet();
	}
}
