/*
 * Converts offer collections to and from XML with the Simple XML library, wrapping them in
 * AdListXml. Both directions catch exceptions and return null, so callers must treat null as
 * failure rather than as an empty result.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.offers.xml.AdEntryXml;
import com.belmevia.sdk.lib.offers.xml.AdListXml;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;
import com.belmevia.sdk.lib.util.StringOutputStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public final class OfferListSerializer {
	public static String toXml(Collection<Offer> offers) {
		String xml = null;
		if(offers != null) {
			try {
				final AdListXml o = new AdListXml(offers);
				// An indent of 0 writes compact XML, and the second argument adds an explicit
				// UTF-8 prolog.
				final Serializer serializer = new Persister(new Format(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
				StringOutputStream stream = new StringOutputStream();
				serializer.write(o, stream);
				
				xml = stream.toString();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return xml;
	}
	
	public static Collection<Offer> fromXml(String xml) {
		Collection<Offer> offers = null;
		if(!StringUtils.isEmpty(xml)) {
			try {
				final AdListXml adListXml = new Persister().read(AdListXml.class, xml);
				// The list is created before the entries are checked, so a document with no ads
				// gives an empty list, not null.
				offers = new ArrayList<Offer>();
				if(adListXml != null && adListXml.getAds() != null) {
					int i = 0;
					AdEntryXml adXml;
					Offer offer;
					for(Iterator<AdEntryXml> iter = adListXml.getAds().iterator(); iter.hasNext(); ) {
						adXml = iter.next();
						try {
							// Priority follows document order among the entries the factory
							// accepts. If the second of three entries is rejected or throws, the
							// other two get priorities 0 and 1. An exception here skips only that
							// entry.
							if((offer = OfferFactory.getInstance().create(adXml)) != null) {
								offer.setPriority(i++);
								offers.add(offer);
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				offers = null;
			}
		}
		
		return offers;
	}
}
