/* Stand-in for the VoIP SDK's CountryManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.country.manager;

import android.content.Context;

import com.belmevia.sdk.pub.util.SCCountry;

import java.util.SortedSet;
import java.util.TreeSet;

public final class CountryManager {
	private static final CountryManager instance = new CountryManager();

	public static CountryManager getInstance() {
		return instance;
	}

	/**
	 * No country table is bundled here, so the set is empty.
	 */
	public SortedSet<SCCountry> getCountries(Context context, boolean dialableOnly) {
		return new TreeSet<SCCountry>();
	}
}
