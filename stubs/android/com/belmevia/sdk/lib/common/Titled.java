/* Stand-in for the VoIP SDK's Titled, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

public interface Titled {

	String pickTitle(boolean longTitle);
}
