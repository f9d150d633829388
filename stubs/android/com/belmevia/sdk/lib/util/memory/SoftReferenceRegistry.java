/* Stand-in for the VoIP SDK's SoftReferenceRegistry, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.memory;

import java.lang.ref.SoftReference;
import java.util.UUID;

public final class SoftReferenceRegistry {

	/**
	 * Nothing is registered here, so no key has data.
	 */
	public static SoftReference<Object> get(UUID key) {
		return null;
	}
}
