/*
 * Root AdList element that holds inline Ad entries; the collection constructor wraps each non-null
 * offer in an AdEntryXml.
 */
package com.belmevia.sdk.lib.offers.xml;

import com.belmevia.sdk.lib.offerwall.Offer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AdList", strict = false)
public class AdListXml {

    @ElementList(entry = "Ad", inline = true, required = false)
    private List<AdEntryXml> ad;

    public AdListXml(){}

    public AdListXml(Collection<Offer> offers){
        // A null or empty collection leaves ad null, so no Ad elements are written and getAds
        // returns null.
        if(offers != null && !offers.isEmpty()){
            ad = new LinkedList<AdEntryXml>();

            for(Offer offer : offers){
                if(offer != null) {
                    ad.add(new AdEntryXml(offer));
                }
            }
        }
    }

    public List<AdEntryXml> getAds() {
        return ad;
    }


}
