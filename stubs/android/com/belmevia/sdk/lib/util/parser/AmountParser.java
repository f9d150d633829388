/* Stand-in for the VoIP SDK's AmountParser, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.parser;

import com.belmevia.sdk.pub.common.SCMoneyAmount;

public final class AmountParser {

	/**
	 * No tariff format is known here, so no amount is parsed.
	 */
	public static SCMoneyAmount parse(String tariff, String currencyCode) {
		return null;
	}
}
