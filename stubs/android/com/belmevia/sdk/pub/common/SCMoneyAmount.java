/* Stand-in for the VoIP SDK's SCMoneyAmount, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import com.belmevia.sdk.lib.common.model.money.MoneyAmount;

import java.text.DecimalFormat;

public class SCMoneyAmount implements MoneyAmount {

	public SCCurrency getCurrency() {
		return SCCurrency.None;
	}

	public double getScaledAmount() {
		return 0;
	}

	public String toCompactString(String pattern) {
		return new DecimalFormat(pattern).format(getScaledAmount());
	}
}
