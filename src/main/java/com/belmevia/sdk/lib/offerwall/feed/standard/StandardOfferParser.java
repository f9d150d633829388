/*
 * Concrete XML parser for the standard feed that keeps the base tag names and success test and
 * builds StandardOffer objects. It picks image URLs by their height attribute from an images block
 * and maps type element text to OfferType values.
 */
package com.belmevia.sdk.lib.offerwall.feed.standard;

import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferType;
import com.belmevia.sdk.lib.offerwall.XmlOfferParser;
import com.belmevia.sdk.lib.util.NetworkUtil.FriendExtraSerializer;

import java.util.EnumSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StandardOfferParser extends XmlOfferParser {

	@Override
	protected Offer createOffer(String id, String title, String subtitle, String link, String imageUrl,
			String thumbUrl, EnumSet<OfferType> types, int price, int payout) {
		return new StandardOffer(id, title, subtitle, link, imageUrl, thumbUrl, types, price, payout);
	}

	/**
	 * Returns the text of the first image element whose height attribute exactly equals
	 * resolution, trimmed and made absolute if protocol-relative. Returns null if the images block
	 * is absent or no height matches.
	 */
	private static String findImageUrl(Element el, String resolution) {
		String imageUrl = null;
		if(FriendExtraSerializer.getChildElement(el, "images") != null) {
			// The search covers every image descendant of the offer, not only those inside the
			// images block; that block is checked only for presence.
			final NodeList items = el.getElementsByTagName("image");
			Node item;
			Element elImage;
			for(int j = 0; j < items.getLength(); j++) {
				item = items.item(j);
				if(item.getNodeType() == Node.ELEMENT_NODE) {
					elImage = (Element) item;
					if(elImage.getAttribute("height").equals(resolution)) {
						imageUrl = FriendExtraSerializer.getText(elImage);
						break;
					}
				}
			}
			
			if(imageUrl != null) {
				imageUrl = imageUrl.trim();
				if(imageUrl.startsWith("//")) {
					imageUrl = "http:" + imageUrl;
				}
			}			
		}
		
		return imageUrl;
	}
	@Override
	protected String getImageUrl(Element el) {
		return findImageUrl(el, "125");
	}

	@Override
	protected String getThumbnailUrl(Element el) {
		return findImageUrl(el, "40");
	}

	@Override
	protected EnumSet<OfferType> getOfferTypes(Element el) {
		// Unknown names become OfferType.None, so a types block holding "Free" and "Other" gives
		// {Free, None}. A missing types block returns null rather than an empty set.
		EnumSet<OfferType> types = EnumSet.noneOf(OfferType.class);
		Node item;
		Element elType;
		Element elTypes = FriendExtraSerializer.getChildElement(el, "types");
		if(elTypes != null) {
			final NodeList elTypeList = elTypes.getElementsByTagName("type");
			for(int j = 0; j < elTypeList.getLength(); j++) {
				item = elTypeList.item(j);
				if(item instanceof Element) {
					elType = (Element)item;
					final String name = FriendExtraSerializer.getText(elType).trim();
					OfferType type = 
							name.equals("Free") ? OfferType.Free
							: name.equals("Download") ? OfferType.Download
							: name.equals("Survey") ? OfferType.Survey
							: name.equals("Video") ? OfferType.Video 
							: OfferType.None;
							
					types.add(type);		
				}					
			}
			
			return types;
		}
		else {
			return null;
		}
	}
}
