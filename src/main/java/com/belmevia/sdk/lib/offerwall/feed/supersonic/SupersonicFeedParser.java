/*
 * Turns a JSON offer feed into SupersonicOffer objects using Gson. parse() needs non-null input
 * and a current chat profile, then populateOffers() filters the feed entries. Each entry needs a
 * creative with a sized image, an id, and a qualifying type and amount. Entries that fail a check
 * are skipped silently, while an exception anywhere returns null.
 */
package com.belmevia.sdk.lib.offerwall.feed.supersonic;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferType;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.thirdparty.supersonic.model.Creative;
import com.belmevia.sdk.thirdparty.supersonic.model.FeedOffer;
import com.belmevia.sdk.thirdparty.supersonic.model.FeedOfferType;
import com.belmevia.sdk.thirdparty.supersonic.model.Image;
import com.belmevia.sdk.thirdparty.supersonic.model.OfferFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class SupersonicFeedParser  {

	public final List<Offer> parse(String data) {
		List<Offer> offers = null;
		if (data != null) {
			try {
				final Gson gson = new Gson();
				// The profile serves only as a gate: a null profile returns null before any JSON
				// is read, even for valid data.
				final SCProfile profile = ManagerLocator.getChatManager().getData();
				if (profile == null) {
					return null;
				}

				final OfferFeed feed = gson.fromJson(data, OfferFeed.class);
				// If the JSON deserializes to null, the result is still an empty list, because
				// populateOffers accepts a null feed.
				offers = new ArrayList<Offer>();
				populateOffers(offers, feed);
				Ln.d("fc_offerwall", "SupersonicFeedParser.parse() - offers count: %d", offers.size());
			}
			catch (Exception e) {
				e.printStackTrace();
				offers = null;
			}
		}
		return offers;
	}
	
	private void populateOffers(final List<Offer> offers, OfferFeed feed) {
		offers.clear();
		if (feed != null && feed.getResponse() != null) {
			final List<FeedOffer> items = feed.getResponse().getOffers();
			Creative creative;
			String url;
			Integer w;
			Integer h;
			List<Image> images;
			Offer offer;
			if (items != null) {
				for (FeedOffer item : items) {
					offer = null;
					if (item.getCreatives() != null && !item.getCreatives().isEmpty()) {
						// Only the first creative of an entry is considered.
						creative = item.getCreatives().get(0);
						if (creative.getImages() != null && !creative.getImages().isEmpty()) {
							// pick the image with the smallest area
							int smallestArea = -1;
							url = null;
							
							images = creative.getImages();
							if (images != null) {
								for (Image image : images) {
									w = image.getWidth();
									h = image.getHeight();
									// Images missing a width or height are skipped. On equal areas
									// the earlier image wins because the comparison is strict, so
									// 100x50 followed by 50x100 keeps the first.
									if (w != null && h != null) {
										int area = w * h;
										if (smallestArea < 0 || area < smallestArea) {
											smallestArea = area;
											url = image.getUrl();
										}
									}
								}
							}

							if (!StringUtils.isEmpty(url)) {
								final Integer id = item.getId();
								if (id != null) {
									String title = creative.getTitle();
									String subtitle = item.getDescription();
									// Some feed links carry the host prefix twice; strip the duplicate.
									String link = creative.getLink();
									String hardCodedHttpLinkForComparison =
											"http://www.supersonicads.comhttp://www.supersonicads.com";
									if(link != null && link.startsWith(hardCodedHttpLinkForComparison)){
										link = link.replace(hardCodedHttpLinkForComparison, "http://www.supersonicads.com");
									}

									final EnumSet<OfferType> types = EnumSet.noneOf(OfferType.class);
									// price stays 0 here, and SupersonicOffer passes 0 to its
									// parent in any case.
									int price = 0;
									final List<FeedOfferType> ts = item.getTypes();
									if(ts != null && !ts.isEmpty()) {
										for (FeedOfferType type : ts) {
											if(type.getId() != null) {
												// Each type id adds one or two OfferType values,
												// while null ids and ids outside 3 to 7 add nothing.
												// The set absorbs duplicates, such as Free arriving
												// from both id 4 and id 6.
												switch (type.getId()) {
												case 3:
													types.add(OfferType.Mobile);
													break;
												case 4:
													types.add(OfferType.Free);
													break;
												case 5:
													types.add(OfferType.Game);
													types.add(OfferType.Download);
													break;
												case 6:
													types.add(OfferType.Video);
													types.add(OfferType.Free);
													break;
												case 7:
													types.add(OfferType.Survey);
													break;
												default:
													break;
												}
											}
										}
									}
									
									int amount = item.getAmount();
									// An offer is kept only if its amount is at least 2 and it has
									// a Video or Mobile type. Amount 5 with ids [4,6] passes
									// through Video, while amount 5 with ids [4,7] is dropped.
									boolean isValid = amount >= 2 && (types.contains(OfferType.Video) || types.contains(OfferType.Mobile)); 
									if(isValid) {
										// The chosen smallest image serves as both the image and
										// the thumbnail URL.
										offer = new SupersonicOffer(id.toString(), title, subtitle, link, url, url, types, price, amount);
									}
								}
							}
						}
					}
					
					if(offer != null) {
						offers.add(offer);
					}
				}
			}
		}
	}
}
