/*
 * Holds one device contact built from contacts-provider rows: its collected email addresses and
 * phone numbers, display name, contact id and photo URI.
 */
package com.belrarex.zula.activities.invite_screen;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsUserDetails implements Serializable {
    public ArrayList<String> emailAddresses = new ArrayList<>();
    public ArrayList<String> phoneNumbers = new ArrayList<>();
    public String displayName;
    public long id;
    public String photoUri;
}
