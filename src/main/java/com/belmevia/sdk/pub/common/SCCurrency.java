/*
 * Maps currency codes to three values, and maps those values back to codes and symbols.
 */
package com.belmevia.sdk.pub.common;

public enum SCCurrency {
	None,
	Euro,
	Dollar; 
	
	public static final String __currencyEUR = "EUR";
	public static final String __currencyUSD = "USD";
	
	/**
	 * Accepts EUR or USD. Null, None and any other text, including lowercase codes, give None.
	 */
	public static SCCurrency create(String currency) {
		if(currency == null) {
			return SCCurrency.None;
		}
		if(currency.equals(Euro.toString()) || currency.equals(__currencyEUR)) {
			return SCCurrency.Euro;
		}
		if(currency.equals(Dollar.toString()) || currency.equals(__currencyUSD)) {
			return SCCurrency.Dollar;
		}
		return SCCurrency.None;
	}

	public final String toSymbol() {
		// None has no case here, so after an assert that fires only with assertions enabled it
		// returns ?.
		switch (this) {
		case Euro:
			return "\u20AC";
		case Dollar:
			return "$";
		}
		assert(false);
		return "?";
	}

	@Override
	public final String toString() {
		// None likewise prints -none-, which create maps back to None.
		switch (this) {
		case Euro:
			return __currencyEUR;
		case Dollar:
			return __currencyUSD;
		}
		assert(false);
		return "-none-";
	}
}
