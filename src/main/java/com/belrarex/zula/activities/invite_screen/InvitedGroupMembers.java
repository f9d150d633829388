/*
 * Answers, for one group, whether a contact is already a member or has a pending invitation, and
 * by which medium. The constructor parses each pending invitation's handle and files its address
 * identifier under its medium. It also keeps each member's user id, parsed address identifier and
 * raw invited-as handle. isMember walks the members, while isInvited and findInvitationWay share
 * one lookup that tries SMS, email, Zula id and LinkedIn id in that order. Phone numbers are
 * compared only by suffixes of MIN_LAST_CHARS characters.
 */
package com.belrarex.zula.activities.invite_screen;

import android.util.Log;

import com.belrarex.zula.model.server_interface.transport.helpers.Handle;
import com.belrarex.zula.model.server_interface.transport.helpers.InvitationMedia;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class InvitedGroupMembers {
    /**
     * Length of the phone-number suffix that is compared, so different numbers sharing their last
     * characters count as the same.
     */
    public static final int MIN_LAST_CHARS = 5;
    // Init
    ConcurrentHashMap<InvitationMedia,ArrayList<String>> inviteesMap = new ConcurrentHashMap<>(); // keys - invitation media
    ArrayList<MemberDescriptor> membersList = new ArrayList<>();

    public InvitedGroupMembers(GroupDetails groupDetails) {
        for (GroupDetails.Invited invitation: groupDetails.getInvitedList()) {
            String handleString = invitation.getToHandle();
            Handle handle = new Handle().parse(handleString);
            InvitationMedia media = handle.getMedia();
            // putIfAbsent creates a list only for the first invitation of a medium, and the get
            // then appends to whichever list is stored.
            inviteesMap.putIfAbsent(media, new ArrayList<>());
            inviteesMap.get(media).add(handle.getAddressIdentifier());
        }
        for (GroupDetails.Member member: groupDetails.getMemberList()) {
            String handleString = member.getInvitedAs();
            Handle handle = new Handle().parse(handleString);
            membersList.add(new MemberDescriptor(member.getUserId(), handle.getAddressIdentifier(), member.getInvitedAs()));
        }

    }

    public boolean isInvited(InvitedUserDescriptor invitedContact) {
        Handle invitedVia = crossCheckPresenceInMaps(invitedContact, inviteesMap);
        return invitedVia.isValid();
    }

    /**
     * A member matches on one of four things: the Zula user id, the handle id when the member
     * joined through Zula or LinkedIn, an exact email for email handles, or a phone suffix for SMS
     * handles. The first member that matches returns true.
     */
    public boolean isMember(InvitedUserDescriptor invitedContact) {
        // Any exception is logged and treated as not a member.
        try {
            for (MemberDescriptor desc: membersList) {
                String sourceWay = desc.getInvitedAs();
                InvitationMedia mediaUsed = new Handle().parse(sourceWay).getMedia();

                // check purple contact (source Zula) with the same purple ID
                if (desc.getPurpleId().equals(invitedContact.getUserId())
                        || (mediaUsed == InvitationMedia.ZULA && desc.getHandleId().equals(invitedContact.getUserId()))
                        || (mediaUsed == InvitationMedia.LINKED_IN && desc.getHandleId().equals(invitedContact.getLinkedInId())))
                    return true;
                    // check freeform email addresses
                else if (mediaUsed == InvitationMedia.EMAIL && invitedContact.getEmailAddresses() != null) {
                    for (String email : invitedContact.getEmailAddresses())
                        if (email.equals(new Handle().parse(desc.getInvitedAs()).getAddressIdentifier()))
                            return true;
                }
                // check freeform phone numbers
                else if (mediaUsed == InvitationMedia.SMS && invitedContact.getPhoneNumbers() != null) {
                    for (String sms : invitedContact.getPhoneNumbers()) {
                        // The contact's number is purged with the pattern [^0-9\+], which covers
                        // every character other than a digit or plus. The member's handle id is
                        // compared as parsed, without the purge.
                        sms = StrUtils.purge(sms, "[^0-9\\+]");
                        if (StrUtils.suffix(sms, MIN_LAST_CHARS).equals(StrUtils.suffix(desc.getHandleId(), MIN_LAST_CHARS)))
                            return true;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception during the scan is logged, and the contact is then reported as not a
            // member.
            Log.d(InvitedGroupMembers.class.getSimpleName(), "member check gets " + e.toString());
        }

        return false;
    }

    /**
     * Same lookup as isInvited, but it returns the Handle so callers can read which medium
     * matched.
     */
    public Handle findInvitationWay(InvitedUserDescriptor invitedContact) {
        return crossCheckPresenceInMaps(invitedContact, inviteesMap);
    }

    // Helper sub-class

    private class MemberDescriptor {
        private String purpleId;
        private String handleId;
        private String invitedAs;

        private MemberDescriptor(String purpleId, String handleId, String invitedAs) {
            this.purpleId = purpleId;
            this.handleId = handleId;
            this.invitedAs = invitedAs;
        }

        public String getPurpleId() {
            return purpleId != null? purpleId : "";
        }

        public String getHandleId() {
            return handleId != null? handleId : "";
        }

        public String getInvitedAs() {
            return invitedAs != null? invitedAs : "";
        }
    }

    // utilities

    private Handle crossCheckPresenceInMaps(InvitedUserDescriptor invitedContact,
                                                  ConcurrentHashMap<InvitationMedia, ArrayList<String>> invitationListsBank) {
        // Each later medium is tried only while the current Handle reports invalid. A failed
        // attempt builds a Handle with that medium and a null identifier.
        Handle invitedBy = new Handle();

        if (!invitedBy.isValid()) {
            // A medium's list is null when the group has no invitation over it, and each helper
            // returns null in that case.
            String smsMatch = invitedBySms(invitedContact.getPhoneNumbers(), invitationListsBank.get(InvitationMedia.SMS), MIN_LAST_CHARS);
            invitedBy = new Handle(InvitationMedia.SMS, smsMatch);
        }
        if (!invitedBy.isValid()) {
            String emailMatch = invitedByEmail(invitedContact.getEmailAddresses(), invitationListsBank.get(InvitationMedia.EMAIL));
            invitedBy = new Handle(InvitationMedia.EMAIL, emailMatch);
        }
        if (!invitedBy.isValid()) {
            String idMatch = invitedById(invitedContact.getUserId(), invitationListsBank.get(InvitationMedia.ZULA));
            invitedBy = new Handle(InvitationMedia.ZULA, idMatch);
        }
        if (!invitedBy.isValid()) {
            String idMatch = invitedById(invitedContact.getLinkedInId(), invitationListsBank.get(InvitationMedia.LINKED_IN));
            invitedBy = new Handle(InvitationMedia.LINKED_IN, idMatch);
        }

        return invitedBy;
    }

    /**
     * Exact lookup through indexOf. It returns the contact's own id on a hit, and null when the id
     * fails StrUtils.allValid, the list is missing, or the id is absent.
     */
    private String invitedById(String contactId, ArrayList<String> invitationContacts) {
        if (!StrUtils.allValid(contactId) || invitationContacts == null || invitationContacts.indexOf(contactId) < 0)
            return null;
        return contactId;
    }

    private String invitedByEmail(ArrayList<String> emailAddresses, ArrayList<String> invitationContacts) {
        if (emailAddresses == null || invitationContacts == null)
            return null;
        // The outer loop runs over invitations, so the earliest invitation equal to any of the
        // contact's addresses is returned.
        for (String invitationContact : invitationContacts)
            for (String email : emailAddresses)
                if (email.equals(invitationContact))
                    return invitationContact;
        return null;
    }

    /**
     * Numbers are compared by suffix after the same purge applied in isMember.
     */
    private String invitedBySms(ArrayList<String> phoneNumbers, ArrayList<String> invitationContacts, int minSufixLength) {
        if (phoneNumbers == null || invitationContacts == null)
            return null;
        for (String invitationContact : invitationContacts) {
            for (String myNumber : phoneNumbers) {
                // Only the contact's number is purged; invitation entries are compared as stored,
                // and the first invitation whose suffix matches is returned.
                myNumber = StrUtils.purge(myNumber, "[^0-9\\+]");
                if (StrUtils.suffix(myNumber, minSufixLength).equals(StrUtils.suffix(invitationContact, minSufixLength)))
                    return invitationContact;
            }
        }
        return null;
    }

}
