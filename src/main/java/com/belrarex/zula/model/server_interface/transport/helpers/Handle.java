/*
 * Holds a contact address and the medium it belongs to, and converts between that pair and the
 * text form "token:address". parse splits the text at its first colon, maps the token's prefix to
 * a medium and cleans the address for that medium. getHandle joins the token and address back
 * together. The static from* helpers build the text form directly from a raw address.
 */
package com.belrarex.zula.model.server_interface.transport.helpers;

import com.belrarex.zula.utils.type_utils.StrUtils;

public class Handle {
    /**
     * A regex class matching anything other than digits and '+'. Removing those characters turns
     * "+1 (555) 010-9999" into "+15550109999".
     */
    public static final String PATTERN_TO_REMOVE_FOR_PURGING_PHONE_NUM = "[^0-9\\+]";
    private InvitationMedia media;
    private String addressIdentifier;

    public Handle(InvitationMedia media, String addressIdentifier) {
        this.media = media;
        this.addressIdentifier = addressIdentifier;
    }

    public Handle() {
        this(InvitationMedia.NONE, null);
    }

    /**
     * Changes this object and returns it. Text with no colon leaves both fields as they were. The
     * token is lowercased and matched by prefix, so "PP:x" gives ZULA and "#abc:1" gives SMS.
     */
    public Handle parse(String handle) {
        String[] parts = handle.split(":", 2);
        // The split limit of 2 keeps later colons in the address, so "li:a:b" gives the address
        // "a:b".
        if(parts.length >= 2) {
            String mediaString = parts[0].toLowerCase();

            if(mediaString.startsWith("pp")) setMedia(InvitationMedia.ZULA);
            else if(mediaString.startsWith("#")) setMedia(InvitationMedia.SMS);
            else if(mediaString.startsWith("@")) setMedia(InvitationMedia.EMAIL);
            else if(mediaString.startsWith("li")) setMedia(InvitationMedia.LINKED_IN);
            else setMedia(InvitationMedia.NONE);

            if (getMedia() == InvitationMedia.SMS) {
                setAddressIdentifier(StrUtils.purge(parts[1], PATTERN_TO_REMOVE_FOR_PURGING_PHONE_NUM));
            } else {
                setAddressIdentifier(StrUtils.purge(parts[1], "\\s"));
            }
        }
        return this;
    }

    public String getHandle() {
        // An unmatched medium gives the "NONE" token, and a null address becomes the text "null",
        // so a default Handle yields "NONE:null".
        return getMediaToken() + ":" + addressIdentifier;
    }

    public String getMediaToken() {
        return media == InvitationMedia.ZULA ? "pp" :
               media == InvitationMedia.SMS ? "#" :
               media == InvitationMedia.EMAIL ? "@" :
               media == InvitationMedia.LINKED_IN ? "li" :
               "NONE";
    }

    /**
     * Validity depends only on the address; the medium is not checked.
     */
    public boolean isValid() {
        return StrUtils.allValid(addressIdentifier);
    }

    /**
     * The helpers join the address as given, without the cleaning that parse applies.
     */
    public static String fromPhone(String number) {
        return "#:" + number;
    }

    public static String fromEmail(String email) {
        return "@:" + email;
    }

    public static String fromLinkedIn(String linkedInContact) {
        return "li:" + linkedInContact;
    }

    public static String fromZula(String zulaUser) {
        return "pp:" + zulaUser;
    }

    public InvitationMedia getMedia() {
        return media;
    }

    public void setMedia(InvitationMedia media) {
        this.media = media;
    }

    public String getAddressIdentifier() {
        return addressIdentifier;
    }

    public void setAddressIdentifier(String addressIdentifier) {
        this.addressIdentifier = addressIdentifier;
    }
}
