/*
 * XML parser for the vendor feed that redefines success as a response code equal to "OK" and
 * renames the requirements and amount tags. It reads image URLs from a thumbnail block and maps
 * offer types mainly by a numeric id attribute, producing VendorOffer objects.
 */
package com.belmevia.sdk.lib.offerwall.feed.vendor;

import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferType;
import com.belmevia.sdk.lib.offerwall.XmlOfferParser;
import com.belmevia.sdk.lib.util.NetworkUtil.FriendExtraSerializer;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VendorOfferParser extends XmlOfferParser {

	@Override
	protected Offer createOffer(String id, String title, String subtitle, String link, String imageUrl,
			String thumbUrl, EnumSet<OfferType> types, int price, int payout) {
		return new VendorOffer(id, title, subtitle, link, imageUrl, thumbUrl, types, price, payout);
	}

	@Override
	protected boolean isSuccessful(Document doc) {
		if(doc != null && doc.getDocumentElement() != null) {
			final Element elResponse = FriendExtraSerializer.getChildElement(doc.getDocumentElement(), "response");
			if(elResponse != null) {
				// Unlike the base test, success comes from the text of a code child, compared
				// case-sensitively, so "ok" fails.
				final String code = FriendExtraSerializer.getChildText(elResponse, "code");
				if(code != null) {
					return code.equals("OK");	
				}
			}
		}
		
		return false;
	}

	@Override
	protected String getOffersTagName() {
		return "offers";
	}

	@Override
	protected String getOfferTagName() {
		return "offer";
	}

	@Override
	protected String getIdTagName() {
		return "id";
	}

	@Override
	protected String getTitleTagName() {
		return "title";
	}

	@Override
	protected String getRequirementsTagName() {
		return "required_actions";
	}	

	@Override
	protected String getAmountTagName() {
		return "payout";
	}
	
	@Override
	protected String getLinkTagName() {
		return "link";
	}

	@Override
	protected String getPriceTagName() {
		return "price";
	}

	/**
	 * The thumbnail element is only checked for presence. The key is then read from the offer
	 * element, not from inside thumbnail.
	 */
	private static String readThumbnailValue(Element elOffer, String key) {
		String value = null;
		if(FriendExtraSerializer.getChildElement(elOffer, "thumbnail") != null) {
			value = FriendExtraSerializer.getChildText(elOffer, key);
			if(value != null) {
				value = value.trim();
			}
		}	
		return value;
	}
	
	@Override
	protected String getImageUrl(Element el) {
		// The lowres value serves as the main image and hires as the thumbnail.
		return readThumbnailValue(el, "lowres");		
	}

	@Override
	protected String getThumbnailUrl(Element el) {
		return readThumbnailValue(el, "hires");
	}

	@Override
	protected EnumSet<OfferType> getOfferTypes(Element el) {
		EnumSet<OfferType> types = EnumSet.noneOf(OfferType.class);
		Node elType;
		Element elTypes = FriendExtraSerializer.getChildElement(el, "offer_types");
		
		if(elTypes != null) {
			final NodeList elTypeList = elTypes.getElementsByTagName("offer_type");
			for(int j = 0; j < elTypeList.getLength(); j++) {
				elType = elTypeList.item(j);
				if(elType instanceof Element) {
					final String id = ((Element)elType).getAttribute("id");
					final String name = FriendExtraSerializer.getText((Element)elType).trim();
					// Id checks take priority over name checks. Id "112" with text "Video" gives
					// Free, an unlisted id with text "Sale" gives Sale, and anything else is
					// resolved by OfferType.fromId.
					OfferType type = 
							id.equals("112") ? OfferType.Free
							: id.equals("110") ? OfferType.Survey
							: id.equals("101") ? OfferType.Download
							: id.equals("105") ? OfferType.Registration 
							: name.equals("Sale") ? OfferType.Sale
							: name.equals("Video") ? OfferType.Video 
							: OfferType.fromId(id);
							
					types.add(type);		
				}					
			}
			// A missing offer_types block returns null instead of an empty set.
			return types;
		}
		else {
			return  null;
		}
	}
}
