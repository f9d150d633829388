package com.belrarex.zula;

import java.io.Serializable;

/**
 * One way to reach a contact. type: 0 and 1 are phone numbers (callable), 2 to 5 can take a text;
 * 5 is an email address.
 */
public class ContactMethod implements Serializable {
	private static final long serialVersionUID = 1L;

	public String address;
	public int type;
	public boolean bIsDefault;
	public String label;

	/**
	 * The same type and address make the same method; label and default flag are ignored.
	 */
	public boolean isEqualTo(ContactMethod other) {
		return type == other.type && (address == null ? other.address == null : address.equals(other.address));
	}
}
