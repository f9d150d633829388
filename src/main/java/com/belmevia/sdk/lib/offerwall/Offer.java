/*
 * Contract for an offerwall entry: its identity, display data, weight, type flags and a mutable
 * priority. Being Comparable lets offer lists be sorted, as AbstractOffer does by priority and
 * then OfferComparator.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.common.Titled;

import java.util.EnumSet;

public interface Offer extends Titled, Comparable<Offer> {
	void setPriority(int prio);
	int getPriority();
	
	String getId();
	String getCacheKey();
	String getDisplayName();
	String getUrl();
	String getIconUrl();
	int getWeight();
	int getLevel();
	String getTitle(boolean isShort);
	EnumSet<OfferType> getFlags();
	boolean isFree();
	void setTopOffer(boolean b);
}
