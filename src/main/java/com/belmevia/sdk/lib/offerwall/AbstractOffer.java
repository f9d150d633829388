/*
 * Base implementation of an offerwall offer, holding its identity, links, titles, type flags,
 * points and weight. Ordering uses explicit priorities when both offers have one and otherwise
 * defers to OfferComparator. MetaOfferProvider keys remote-mode offers by the cache key, which is
 * built from the full title and the id.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.config.Config;

import java.util.EnumSet;
import java.util.UUID;

public abstract class AbstractOffer implements Offer {

	private String cacheKey;
	private String id;
	private String displayName;
	private String url;
	private String iconUrl;
	private String fullTitle;
	private String shortTitle;
	private EnumSet<OfferType> flags;
	private int points;
	private int weight;
	private Boolean topOffer = null;
	
	/**
	 * -1 means unset; any value of 0 or more takes part in direct priority ordering.
	 */
	private int priority = -1;

	@Override
	public int compareTo(Offer another) {
		// A null counterpart makes this offer compare greater. E.g. priorities 2 and 5 give -3, so
		// the priority-2 offer sorts first; if either priority is negative, OfferComparator
		// decides.
		if (another == null) {
			return 1;
		} else if (priority >= 0 && another.getPriority() >= 0) {
			return priority - another.getPriority();
		} 
		return OfferComparator.getInstance().compare(this, another);
	}

	public AbstractOffer(String id, String displayName, String url, String iconUrl, String title, String shortTitle,
			EnumSet<OfferType> flags, int points, int weight) {
		// When Config.showOfferProvider is set, the display name becomes "<short title>, <display
		// name>".
		displayName = (Config.showOfferProvider ? new StringBuilder().append(getTitle(true))
				.append(", ").append(displayName).toString() : displayName);
		// A null id is replaced by a random UUID, so each such offer gets its own id and cache
		// key.
		this.id = id == null ? UUID.randomUUID().toString() : id;
		this.displayName = displayName;
		this.url = url;
		this.iconUrl = iconUrl;
		fullTitle = title;
		this.shortTitle = shortTitle;
		this.flags = flags;
		this.points = points;
		this.weight = weight;
	}

	@Override
	public final String getId() {
		return id;
	}

	@Override
	public final String getCacheKey() {
		// Built once, on first use, as "<full title>:<id>", for example "Title:42".
		if (cacheKey == null)
			cacheKey = (new StringBuilder())
					.append(getTitle(false))
					.append(":").append(id).toString();
		return cacheKey;
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}

	@Override
	public final String getUrl() {
		return url;
	}

	@Override
	public final String getIconUrl() {
		return iconUrl;
	}

	@Override
	public final int getWeight() {
		return weight;
	}

	@Override
	public final EnumSet<OfferType> getFlags() {
		return flags;
	}

	@Override
	public boolean isFree() {
		// Requires a non-null flag set; an offer that carries both Free and NonFree counts as not
		// free.
		return flags.contains(OfferType.Free)
				&& !flags.contains(OfferType.NonFree);
	}

	@Override
	public final String pickTitle(boolean longTitle) {
		// true picks the full title, false the short title.
		return longTitle ? fullTitle : shortTitle;
	}

	@Override
	public final void setTopOffer(boolean b) {
		topOffer = b;
	}

	@Override
	public final int getPriority() {
		return priority;
	}

	@Override
	public final void setPriority(int prio) {
		priority = prio;
	}
}
