/* Stand-in for the VoIP SDK's ResourceIds, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.res;

import com.belmevia.sdk.R;

public final class ResourceIds {

	/**
	 * Looks the view id up by name in the SDK's R.id; 0 when there is none.
	 */
	public static int get(String name) {
		try {
			return R.id.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
