/*
 * Groups a money amount, its currency and a VAT flag into a plain value object.
 */
package com.belmevia.sdk.pub.common;

public class SCCredit {
	private SCMoneyAmount _moneyAmount;
	private SCCurrency _currency;
	private boolean _isVat;

	public SCCredit() {
	}
	
	/**
	 * The new credit shares the same amount and currency objects, and a null argument throws.
	 */
	public SCCredit(SCCredit other) {
		this(other._moneyAmount, other._currency, other._isVat);
	}
	
	public SCCredit(SCMoneyAmount amount, SCCurrency currency, boolean isVat) {
		_moneyAmount = amount;
		_isVat = isVat;
		_currency = currency;
	}
	
	
	public void setMoneyAmount(SCMoneyAmount moneyAmount) {
		this._moneyAmount = moneyAmount;
	}

	public SCMoneyAmount getMoneyAmount() {
		return _moneyAmount;
	}
	
	public void setVat(boolean isVat) {
		this._isVat = isVat;
	}

	public void setCurrency(SCCurrency currency) {
		this._currency = currency;
	}
	
	public SCCurrency getCurrency() {
		return _currency;
	}
	
	public boolean isVat() {
		return _isVat;
	}

	@Override
	public String toString() {
		// Prints only the amount; the currency and VAT flag are left out, and a missing amount
		// prints null.
		String ret = "null";
		try {
			ret = _moneyAmount != null ? _moneyAmount.toString() : "null";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
