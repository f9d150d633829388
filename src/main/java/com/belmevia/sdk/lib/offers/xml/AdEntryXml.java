/*
 * Simple XML mapping for one Ad entry. The root is not strict, so unknown elements are ignored,
 * and every element is optional. Simple fills it through the no-argument constructor when reading,
 * while the Offer constructor fills it for writing. Offer types are written as repeated type
 * elements that hold each OfferType's string value, and getTypes turns them back into an EnumSet.
 */
package com.belmevia.sdk.lib.offers.xml;

import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferType;
import com.belmevia.sdk.lib.util.helper.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public final class AdEntryXml {
    @Element(required = false)
    private String imageData;

    @Element(required = false)
    private String key;

    /**
     * Inline means each value appears as its own type element directly under the entry, with no
     * wrapper element.
     */
    @ElementList(entry = "type", inline = true, required = false)
    private List<String> type;

    @Element(required = false)
    private String title;

    @Element(required = false)
    private String provider;

    @Element(required = false)
    private String imageUrl;

    @Element(required = false)
    private String rewardAmount;

    @Element(required = false)
    private String description;

    @Element(required = false)
    private String url;



    /**
     * Used when XML is read: Simple creates the object and then sets the annotated fields.
     */
    public AdEntryXml(){}

    /**
     * A null offer leaves every field null. An exception from the offer's getters is printed and
     * leaves any field not yet assigned null. The reward is the offer's weight as text, so 125
     * becomes "125".
     */
    public AdEntryXml(Offer offer){
        if(offer != null) {
            try {
                copyTypes(offer);

                key = offer.getId();
                title = offer.getDisplayName();
                provider = offer.getTitle(false);
                imageUrl = offer.pickTitle(true);
                rewardAmount = "" + offer.getWeight();
                description = offer.getUrl();
                url = offer.getIconUrl();
            }
            catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * With no flags, type stays null and no type elements are written; flags whose value is null
     * or empty are skipped.
     */
    private void copyTypes(Offer offer ){
        if(offer.getFlags() != null && !offer.getFlags().isEmpty() ){
            type = new ArrayList<String>();
            for(OfferType flag : offer.getFlags()) {
                String str = flag.getValue();
                if(!StringUtils.isNullOrEmpty(str))
                    type.add(str);
            }
        }
    }

    /**
     * Never returns null: no types gives an empty set, and repeated values merge into one entry.
     */
    public EnumSet<OfferType> getTypes() {
        final EnumSet<OfferType> result = EnumSet.noneOf(OfferType.class);
        if(type == null) return result;

        for (String value : type) {
            result.add(OfferType.fromValue(value));
        }

        return result;
    }

    public String getKey() {
        return key;
    }

    public String getProvider() {
        return provider;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getRewardAmount() {
        return rewardAmount;
    }

    public String getUrl() {
        return url;
    }

    public String getImageData() {
        return imageData;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
