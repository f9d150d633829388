/*
 * Keeps the invitation screen's contact list as one sorted list of descriptors. Every public entry
 * point except assertMainThread goes through audit, which logs the call and throws unless it runs
 * on the main looper's thread. New entries arrive through addItemsSorted, either directly, through
 * mergeIn, or from device contact records via fromUserDetailRecords. Each merge skips entries
 * already present, can keep only names starting with the search text, and then re-sorts the whole
 * list, so positions from getContact hold only until the next merge or clear.
 */
package com.belrarex.zula.activities.invite_screen;

import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class InvitationListInfo {
    // Container class which holds information about a list of invitations
    private ArrayList<InvitedUserDescriptor> data = new ArrayList<>();


    public InvitedUserDescriptor getContact(int position) {
        audit("getContact #"+position);
        return data.get(position);
    }

    public InvitationListInfo addItemsSorted(ArrayList<InvitedUserDescriptor> additionalResults, String searchString) {
        audit("addItems");
        // Snapshot of the list before this call. Duplicates are judged by the descriptor's equals
        // and hashCode, and items added in this loop are not put into the snapshot.
        HashSet<InvitedUserDescriptor> allValues = new HashSet<InvitedUserDescriptor>(data);
        boolean acceptAllElements = !StrUtils.allValid(searchString);

        for (InvitedUserDescriptor item : additionalResults) {
            if (!allValues.contains(item) && (acceptAllElements || filterByItem(item, searchString)))
                data.add(item);
        }

        // Sorts by name ignoring case, then by source. For example, two "Anna" entries from
        // "linkedin" and "device" end up with the device one first.
        Collections.sort(data, new Comparator<InvitedUserDescriptor>() {
            @Override
            public int compare(InvitedUserDescriptor lhs, InvitedUserDescriptor rhs) {
                int result = lhs.getName().compareToIgnoreCase(rhs.getName());
                if (result==0)
                    result = lhs.getSource().compareToIgnoreCase(rhs.getSource());
                return result;
            }
        });

        return this;
    }

    /**
     * Case-insensitive prefix test on the name: search "mar" keeps "Martha" but not "Amar". An
     * item whose name fails StrUtils.allValid is dropped.
     */
    private boolean filterByItem(InvitedUserDescriptor item, CharSequence searchString) {
        audit("filterByItem: User:"+item.getName() + " searchString:" + searchString);
        String s = item.getName();
        return StrUtils.allValid(s) && s.toLowerCase().startsWith(searchString.toString().toLowerCase());
    }

    public int size() {
        int size = data.size();
        audit("size. Returning:"+size);
        return size;
    }

    public InvitationListInfo clear() {
        audit("clear");
        data.clear();
        return this;
    }

    public InvitationListInfo mergeIn(ArrayList<InvitedUserDescriptor> listInfo, String searchString) {
        audit("mergeIn");
        if (listInfo != null)
            addItemsSorted(listInfo, searchString);
        return this;
    }

    /**
     * Skips device contacts with neither an email address nor a phone number. The others become
     * descriptors with source "device", an empty company and the contact id as user id, and they
     * hold the record's own phone and email lists because the setters store the reference.
     */
    public void fromUserDetailRecords(HashMap<Long,ContactsUserDetails> userDetailsBank) {
        audit("fromUserDetailRecords. record size ="+ (userDetailsBank!=null? userDetailsBank.size(): "(null)"));

        ArrayList<InvitedUserDescriptor> descriptors = new ArrayList<>();
        for (ContactsUserDetails u: userDetailsBank.values()) {
            if (u.emailAddresses.isEmpty() && u.phoneNumbers.isEmpty())
                continue;

            InvitedUserDescriptor ud = new InvitedUserDescriptor();
            ud.setName(u.displayName);
            ud.setUserId(String.valueOf(u.id));
            ud.setPhotoUrl(u.photoUri);
            ud.setCompany("");
            ud.setSource("device");

            ud.setPhoneNumbers(u.phoneNumbers);
            ud.setEmailAddresses(u.emailAddresses);

            descriptors.add(ud);
        }

        addItemsSorted(descriptors, null);
    }

    /// Utility methods  **************************************

    public void audit(String callDescription) {
        Log.d(getClass().getSimpleName(), "Called "+callDescription);
        assertMainThread();
    }

    // Throws exception if the current thread is not main thread
    public void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("Wrong thread exception");
    }
}
