/*
 * Turns an XML offer feed into Offer objects using a fixed sequence of steps. parse() checks a
 * success marker, finds the offers container and its offer elements, and collectOffers() reads
 * each field through tag-name hooks that subclasses can override. Subclasses supply the concrete
 * Offer, the image URLs and the types, and may rename tags or redefine success. An exception, an
 * unsuccessful response, a missing container or zero offer elements all give null rather than an
 * empty list.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.util.NetworkUtil.FriendExtraSerializer;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlOfferParser {
	public final List<Offer> parse(String data) {
		List<Offer> result = null;

		try {
			final Document doc = FriendExtraSerializer.parseXml(data);
			if (isSuccessful(doc)) {
				final List<Offer> offers = new ArrayList<Offer>();
				Element elOffers = FriendExtraSerializer.getChildElement(doc.getDocumentElement(), getOffersTagName());
				if (elOffers != null) {
					// getElementsByTagName searches all descendants of the container, not only its
					// direct children.
					NodeList children = elOffers.getElementsByTagName(getOfferTagName());
					if (children.getLength() != 0) {
						collectOffers(offers, children);
						result = offers;
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private void collectOffers(List<Offer> offers, NodeList childNodes) {
		for (int i = 0; i < childNodes.getLength(); i++) {
			final Node child = childNodes.item(i);
			if (child instanceof Element) {
				final Element elOffer = (Element) child;

				final String id = FriendExtraSerializer.getChildText(elOffer, getIdTagName());
				final String title = FriendExtraSerializer.getChildText(elOffer, getTitleTagName());
				final String requirements = FriendExtraSerializer.getChildText(elOffer, getRequirementsTagName());
				String href = FriendExtraSerializer.getChildText(elOffer, getLinkTagName());
				href = href.trim();
				if (!StringUtils.isEmpty(href) && href.startsWith("//")) {
					href = "http:" + href;
				}
				final String imageUrl = getImageUrl(elOffer);
				final String thumbUrl = getThumbnailUrl(elOffer);
				final EnumSet<OfferType> types = getOfferTypes(elOffer);
				final int amount = parseAmount(elOffer);
				final int price = parsePrice(elOffer);

				// The requirements text goes in as the subtitle and the parsed amount as the
				// payout, in this positional order, to the subclass factory.
				final Offer offer = createOffer(id, title, requirements, href, imageUrl, thumbUrl, types, price, amount);
				offers.add(offer);
			}
		}
	}

	// ---------------- Overrides ----------------
	protected abstract Offer createOffer(String id, String title, String subtitle, String link, String imageUrl, String thumbUrl, EnumSet<OfferType> types, int price, int payout);

	/**
	 * Default success test: the root has a response child whose result attribute is exactly "ok".
	 * Subclasses may replace this test.
	 */
	protected boolean isSuccessful(Document doc) {
		if (doc != null) {
			Element el = FriendExtraSerializer.getChildElement(doc.getDocumentElement(), "response");
			if (el != null) {
				final String result = el.getAttribute("result");
				return result.equals("ok");
			}
		}
		return false;
	}

	// ---------------- Tag Names ----------------
	protected String getOffersTagName() {
		return "offers";
	}

	protected String getOfferTagName() {
		return "offer";
	}

	protected String getIdTagName() {
		return "id";
	}

	protected String getTitleTagName() {
		return "title";
	}

	protected String getRequirementsTagName() {
		return "requirements";
	}

	protected String getAmountTagName() {
		return "amount";
	}

	protected String getLinkTagName() {
		return "link";
	}

	protected String getPriceTagName() {
		return "price";
	}

	// ---------------- Parse ----------------
	private int parseAmount(Element el) {
		// Returns -1 when the amount is absent, empty or not an integer. For example, "12.5" fails
		// parseInt and leaves -1.
		int result = -1;
		String amountText = FriendExtraSerializer.getChildText(el, getAmountTagName());
		if (!StringUtils.isEmpty(amountText)) {
			try {
				result = Integer.parseInt(amountText);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private int parsePrice(Element el) {
		// Follows the same rule as parseAmount, so -1 marks a missing or non-numeric price.
		int result = -1;
		String priceText = FriendExtraSerializer.getChildText(el, getPriceTagName());
		if (!StringUtils.isEmpty(priceText)) {
			try {
				result = Integer.parseInt(priceText);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	protected abstract String getImageUrl(Element el);

	protected abstract String getThumbnailUrl(Element el);

	/**
	 * Whatever this returns, including null, is passed unchanged to createOffer as the types set.
	 */
	protected abstract EnumSet<OfferType> getOfferTypes(Element el);
}
