/*
 * Turns a parsed ad-feed entry into the Offer subclass for its ad network. create resolves the
 * network from the entry's provider key and parses the reward amount. It then builds the network's
 * offer from the entry's key, title, description, URL and image URL, and marks it as a top offer
 * from its flags. Failures and unsupported entries yield null rather than an exception.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.messaging.offerwall.aarki.AarkiOffer;
import com.belmevia.sdk.lib.messaging.offerwall.flurry.FlurryOffer;
import com.belmevia.sdk.lib.messaging.offerwall.radiumone.RadiumOneOffer;
import com.belmevia.sdk.lib.messaging.offerwall.sponsorpay.SponsorPayOffer;
import com.belmevia.sdk.lib.offerwall.feed.supersonic.SupersonicOffer;
import com.belmevia.sdk.lib.offers.trialpay.TrialpayOffer;
import com.belmevia.sdk.lib.offers.xml.AdEntryXml;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;
import com.belmevia.sdk.pub.core.SCProfileHandler;

import java.util.EnumSet;

public final class OfferFactory {

	private static OfferFactory instance = new OfferFactory();

	public static OfferFactory getInstance() {
		return instance;
	}

	/**
	 * Returns null for a null entry, an unknown provider, an empty title, a network without a case
	 * below, or any exception.
	 */
	public final Offer create(AdEntryXml entry) {
	    if(entry == null) {
	        return null;
	    }
		Offer result = null;
		try {
			AdNetwork network = AdNetwork.findByKey(entry.getProvider());
			if (network == null || StringUtils.isNullOrEmpty(entry.getTitle())) {
				return result;
			}

			// Reward text such as "250" becomes 250; empty or non-numeric text becomes 0.
			int rewardAmount = parseRewardAmount(entry);
			// Decode the hex encoded image data
			if (entry != null && !StringUtils.isNullOrEmpty(entry.getImageData())) {
				String hex = entry.getImageData();
				if (!StringUtils.isNullOrEmpty(hex)) {
					int length = hex.length();
					byte[] iconData = new byte[length / 2];
					for (int i = 0; i < length; i += 2) {
						iconData[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
								+ Character.digit(hex.charAt(i + 1), 16));
					}
				}
			}

			EnumSet<OfferType> flags = entry.getTypes();

			// Each offer gets 0 in the argument before the reward amount, and Aarki takes an extra
			// trailing 0; TrialPay receives the image URL once rather than twice.
			switch (network) {
			case SuperSonic: {
				result = new SupersonicOffer(
						entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(), entry.getImageUrl(),
						flags, 0, rewardAmount);
			}
				break;
			case Flurry:
			// Flurry and MdotM entries both become a FlurryOffer.
			case MdotM:
				String userId = SCProfileHandler.instance().getProfileUserId();
				String url = entry.getUrl();
				if (!StringUtils.anyNullOrEmpty(userId, url)) {
					String cuserId = com.belmevia.sdk.core.management.affiliate.AffiliateManager.getInstance()
							.getAffiliateUserId(userId);
					new StringBuilder(url).append("&c_user_id=").append(cuserId);
				}
				result = new FlurryOffer(entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(),
						entry.getImageUrl(), flags, 0, rewardAmount);
				break;
			case RadiumOne:
				result = new RadiumOneOffer(entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(),
						entry.getImageUrl(), flags, 0, rewardAmount);
				break;
			case SponsorPay:
				result = new SponsorPayOffer(entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(),
						entry.getImageUrl(), flags, 0, rewardAmount);
				break;
			case Aarki:
				result = new AarkiOffer(entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(),
						entry.getImageUrl(), flags, 0, rewardAmount, 0);
				break;
			case TrialPay:
				result = new TrialpayOffer(entry.getKey(), entry.getTitle(), entry.getDescription(), entry.getUrl(), entry.getImageUrl(),
						flags, 0, rewardAmount);
				break;
			default:
				return result;
			}

			// The flags from entry.getTypes must be non-null; a null set throws here, and the
			// catch then returns null.
			result.setTopOffer(flags.contains(OfferType.TopOffer));

		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		return result;
	}

	private static int parseRewardAmount(AdEntryXml entry) {
		String rewardAmount = entry.getRewardAmount();
		int result = 0;
		try {
			if (!StringUtils.isNullOrEmpty(rewardAmount)) {
				// Integer.parseInt rejects decimals, surrounding spaces and values outside the int
				// range, e.g. "1.5" or " 10", and those leave the result at 0.
				result = Integer.parseInt(rewardAmount);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
