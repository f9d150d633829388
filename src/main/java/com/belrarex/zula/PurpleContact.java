/*
 * Holds one contact: two source ids, names, organization, photo URLs and a list of ContactMethod
 * entries. Static helpers query the Android contacts provider's Data table by contact id to fill
 * phone and email lists, which are deduplicated through addRecordIfNotExists, and to read the
 * organization name, title and photo. Search helpers match typed text against word prefixes of
 * first name, last name, company and title. Ordering in compareTo reads the shared static sortBy
 * on every call. writeExternal and readExternal must handle the fields in the same order.
 */
package com.belrarex.zula;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.belrarex.zula.utils.BitmapUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

public class PurpleContact implements Comparable<Object>, Externalizable
{
	/**
	 * Values for the source field.
	 */
	public static final int SOURCE_PHONE = 0;
	public static final int SOURCE_FACEBOOK = 1;
	public static final int SOURCE_MERGED = 99;
	
	/**
	 * Values for onlineStatus.
	 */
	public static final int STATUS_NOT_ON_FB = 0; 
	public static final int STATUS_FB_OFFLINE = 1; 
	public static final int STATUS_FB_ONLINE = 2; 
	
	/**
	 * Values for sortBy, each naming the three keys compareTo checks in turn.
	 */
	public static final int SORT_BY_FIRST_LAST_COMPANY = 0;
	public static final int SORT_BY_LAST_FIRST_COMPANY = 1;
	public static final int SORT_BY_COMPANY_FIRST_LAST = 2;
	public static final int SORT_BY_COMPANY_LAST_FIRST = 3;
	
	/**
	 * Values for showBy.
	 */
	public static final int SHOW_BY_FIRST_LAST = 0;
	public static final int SHOW_BY_LAST_FIRST = 1;
	
	/**
	 * Static, so one setting applies to every instance; it must not change while a collection is
	 * being sorted, or comparisons within one sort disagree.
	 */
	public static int sortBy = SORT_BY_LAST_FIRST_COMPANY;
	public static int showBy = SHOW_BY_FIRST_LAST;
	
	/**
	 * Not serialized; readExternal sets it to null.
	 */
	public BitmapUtils.GetContactPhotoTask gcpTask;
	
	/**
	 * Starts as "" rather than null so IsSameId can call length() on it.
	 */
	public String PhonebookId = "";
	public String FacebookId = "";
	public int source;
	public boolean starred;
	public String fname;
	public String lname;
	public String abPhotoURL;
	public String fbPhotoURL;
	public int onlineStatus;
	public String title;
	public String company;
	/**
	 * Starts empty; Copy and readExternal replace it with a new list rather than clearing it.
	 */
	public ArrayList<ContactMethod> contactMethods = new ArrayList<ContactMethod>();

	public PurpleContact()
	{
	}
	
	/**
	 * Contacts columns to select; GetSortOrder supplies the matching name ordering.
	 */
	public static String[] projection = new String[] { 
		ContactsContract.Contacts._ID, 
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.STARRED,
		ContactsContract.Contacts.TIMES_CONTACTED,
		ContactsContract.Contacts.HAS_PHONE_NUMBER, };
	
	/**
	 * SQL order clause by display name; it does not follow sortBy.
	 */
	public static String GetSortOrder()
	{
		return(ContactsContract.Contacts.DISPLAY_NAME + " ASC");
	}
	
	/**
	 * Maps the current row's Phone.TYPE to a short label, using the row's own LABEL for custom
	 * types and "" for any type not listed. The cursor must sit on a row whose projection includes
	 * TYPE and LABEL.
	 */
	public static String getPhoneLabel(Cursor cPhones)
	{
		String szRet = "";
		
		int nFieldType = cPhones.getInt(cPhones.getColumnIndex(Phone.TYPE));

		switch (nFieldType)
    	{
    	case Phone.TYPE_HOME:
    		szRet = "Home";
    		break;
    	case Phone.TYPE_MOBILE:
    		szRet = "Mobile";
    		break;
    	case Phone.TYPE_WORK:
    		szRet = "Work";
    		break;
    	case Phone.TYPE_FAX_WORK:
    		szRet = "Fax(W)";
    		break;
    	case Phone.TYPE_FAX_HOME:
    		szRet = "Fax(H)";
    		break;
    	case Phone.TYPE_PAGER:
    		szRet = "Pager";
    		break;
    	case Phone.TYPE_OTHER:
    		szRet = "Other";
    		break;
    	case Phone.TYPE_CUSTOM:
    		szRet = cPhones.getString(cPhones.getColumnIndex(Phone.LABEL));
    		break;
    	}
		
		return(szRet);
	}
	
	/**
	 * Linear scan with ContactMethod.isEqualTo, so the first of any duplicates is kept and later
	 * ones are dropped; filling n entries costs O(n^2) comparisons.
	 */
	public static void addRecordIfNotExists(ContactMethod toAdd, ArrayList<ContactMethod> trg)
	{
		Iterator<ContactMethod> itr = trg.iterator();
		
		while (itr.hasNext())
		{
			ContactMethod rec = itr.next();
			if (rec.isEqualTo(toAdd) == true)
				return;
		}
		
		trg.add(toAdd);
	}
	
	/**
	 * Appends, without clearing trg, one entry per phone Data row of the contact. The id is bound
	 * as a selection argument; the mimetype is inlined as a constant. A null cursor adds nothing.
	 */
	public static void collectContactPhones(Context ctx, String contactID, ArrayList<ContactMethod> trg)
	{
		Cursor	cPhones = ctx.getContentResolver().query(Data.CONTENT_URI, 
				new String[] { Phone._ID,
				Phone.NUMBER, 
				Phone.TYPE,
				Phone.LABEL,
				Phone.IS_PRIMARY },
								
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
				new String[]{ String.valueOf(contactID) }, 
				null );

    	if (cPhones != null)
    	{
    		// moveToFirst is false on an empty result, so the loop body runs only for real rows.
    		if (cPhones.getCount() > 0 && cPhones.moveToFirst())
    		{
    	    	// Column indexes are looked up once, before the loop.
    	    	final int nNumberCol = cPhones.getColumnIndex(Phone.NUMBER);
    	    	final int nPriCol = cPhones.getColumnIndex(Phone.IS_PRIMARY);
    	    	
	        	do
	        	{
	        		ContactMethod myMatch = new ContactMethod();
	    		
	            	myMatch.address = cPhones.getString(nNumberCol);
	        		// Type 1 is one of the two types canCallContact treats as callable.
	        		myMatch.type = 1;
	        		myMatch.bIsDefault = cPhones.getInt(nPriCol) != 0;
	        		myMatch.label = PurpleContact.getPhoneLabel(cPhones);
	        		
	        		addRecordIfNotExists(myMatch, trg);
	         	
	        	} while (cPhones.moveToNext());
    		}
    		
    		cPhones.close();
    	}
	}
	
	/**
	 * Like collectContactPhones, but for email rows; the null projection returns all columns.
	 */
	public static void collectContactEmails(Context ctx, String contactID, ArrayList<ContactMethod> trg)
	{
		Cursor	cEmails = ctx.getContentResolver().query(Data.CONTENT_URI, 
				null,
							
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
			    new String[]{ String.valueOf(contactID) }, 
			    null );

    	if (cEmails != null)
    	{
    		if (cEmails.getCount() > 0 && cEmails.moveToFirst())
    		{
    	    	int nDataCol = cEmails.getColumnIndex(Email.DATA);
    	    	
	        	do
	        	{
	        		ContactMethod myMatch = new ContactMethod();
	    		
	            	myMatch.address = cEmails.getString(nDataCol);
	        		// Type 5 is counted as reachable by canTextContact.
	        		myMatch.type = 5;
	        		// Email entries are never marked default, whatever the provider's primary flag
	        		// says.
	        		myMatch.bIsDefault = false;
	        		myMatch.label = ctx.getString(R.string.email);
	        		
	        		addRecordIfNotExists(myMatch, trg);
	        		
	        	} while (cEmails.moveToNext());
    		}
    		
    		cEmails.close();
    	}
	}
	
	/**
	 * Returns COMPANY from the first organization row only, or null when there is none or the
	 * query returns no cursor.
	 */
	public static String GetContactOrganizationName(Context ctx, String contactID)
	{
		String szOrg = null;
		
		Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, 
				new String[] { 
				Data._ID,
				Organization.COMPANY},
								
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"+
				Organization.CONTENT_ITEM_TYPE + "'",
				new String[]{ String.valueOf(contactID) }, 
				null );

		if (c != null)
		{
			if (c.getCount() > 0 && c.moveToFirst())
			{
				final int nOrgColumn = c.getColumnIndex(Organization.COMPANY);
				
		    	szOrg = c.getString(nOrgColumn);
			}

			c.close();
		}
		
		return(szOrg);
	}
	
	/**
	 * Same lookup as GetContactOrganizationName but for TITLE; a null or empty id skips the query
	 * and returns null.
	 */
	public static String getContactOrganizationTitle(Context ctx, String contactID)
	{
		String szTitle = null;
		
		if (contactID != null && contactID.length() != 0)
		{
			final Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, 
					new String[] { 
					Data._ID,
					Organization.TITLE},
									
					Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"+
					Organization.CONTENT_ITEM_TYPE + "'",
					new String[]{ String.valueOf(contactID) }, 
					null );

			if (c != null)
			{
				if (c.getCount() > 0 && c.moveToFirst())
				{
					final int nTitleColumn = c.getColumnIndex(Organization.TITLE);
					
					szTitle = c.getString(nTitleColumn);
				}

				c.close();
			}
		}
		
		return(szTitle);
	}
		
	/**
	 * Appends the id to the Contacts URI and opens its photo stream; null is returned when there
	 * is no photo stream, and may also come from decodeStream when the data cannot be decoded.
	 */
	public static Bitmap getContactPhoto(Context ctx, String contactID)
	{
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		uri = Uri.withAppendedPath(uri, contactID);
		
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(),uri);

		if (input != null)
		{
			try
			{
				return BitmapFactory.decodeStream(input);
			}
			finally
			{
				// The finally block closes the stream even if decoding throws; close errors are
				// ignored.
				try { input.close(); } catch (IOException e) { }
			}
		}
		
		return(null);
	}
	
	/**
	 * Copies every field except gcpTask. The list is new, but it holds the same ContactMethod
	 * objects, so editing an element is seen by both contacts.
	 */
	public void Copy(PurpleContact rec)
	{
		PhonebookId = rec.PhonebookId;
		FacebookId = rec.FacebookId;
		
		source = rec.source;
		starred = rec.starred;
		fname = rec.fname;
		lname = rec.lname;
		
		abPhotoURL = rec.abPhotoURL;
		fbPhotoURL = rec.fbPhotoURL;
		
		onlineStatus = rec.onlineStatus;
		
		title = rec.title;
		company = rec.company;
		
		contactMethods = new ArrayList<ContactMethod>();
		
		final int tot = rec.contactMethods.size();
		for (int i=0;i<tot;i++)
		{
			contactMethods.add(rec.contactMethods.get(i));
		}
	}
	
	/**
	 * True as soon as any method has type 0 or 1; a null or empty list gives false.
	 */
	public boolean canCallContact()
	{
		if (contactMethods == null) return (false);
		
		Iterator<ContactMethod> it = contactMethods.iterator();
		
		while (it.hasNext())
		{
			ContactMethod rec = it.next();
				
			if (rec.type == 1 ||
					rec.type == 0)
			{
				return(true);
			}
		}
		
		return(false);
	}
	
	/**
	 * True as soon as any method has type 2, 3, 4 or 5, so an email entry (type 5) is enough.
	 */
	public boolean canTextContact()
	{
		if (contactMethods == null) return (false);

		Iterator<ContactMethod> it = contactMethods.iterator();
		
		while (it.hasNext())
		{
			ContactMethod rec = it.next();
				
			if (rec.type == 3 ||
					rec.type == 2 ||
					rec.type == 5 ||
					rec.type == 4)
			{
				return(true);
			}
		}
		
		return(false);
	}
	
	/**
	 * Splits on single whitespace characters: the first token becomes fname and the rest, joined
	 * by single spaces, becomes lname. Example: "Ann Marie Lee" gives "Ann" and "Marie Lee". A run
	 * of spaces yields empty tokens, so "Ann  Lee" gives lname " Lee".
	 */
	public static void SplitDispNameToFields(String src, PurpleContact rec)
	{
		if (src == null)
		{
			rec.fname = "";
			rec.lname = "";
		}
		else
		{
			String[] parts = src.split("\\s");
				
			// One token, including the empty string, keeps the whole source as fname.
			if (parts.length < 2)
			{
				rec.fname = src;
				rec.lname = "";
			}
			else
			{
				rec.fname = parts[0];
				rec.lname = parts[1];
				
				if (parts.length > 2)
				{
					for (int i=2;i<parts.length;i++)
					{
						rec.lname = rec.lname + " " + parts[i];
					}
				}
			}
		}
	}
	
	/**
	 * Case-insensitive word-prefix test: true if any whitespace-separated word of in_txt starts
	 * with in_filter. Example: "Mary Ann" with "an" splits to MARY and ANN, and ANN starts with
	 * AN, so true; with "ar" it is false. A filter that contains whitespace can never match,
	 * because no word holds any.
	 */
	public static boolean CheckMatchInString(String in_txt, String in_filter)
	{
		if (in_filter == null || in_filter.length() == 0) return(true);
		
		final int filterLen = in_filter.length();

		// Quick reject: a text shorter than the filter cannot contain a word that starts with it.
		if (in_txt == null || in_txt.length() == 0 || in_txt.length() < filterLen)
			return(false);
		
		final String txt = in_txt.toUpperCase();
		final String filter = in_filter.toUpperCase();
		
		final String[] parts = txt.split("\\s");
		
		for (final String part : parts)
		{
			if (part.length() < filterLen) continue;
			if (part.startsWith(filter)) return(true);
		}
				
		return(false);
	}
	
	/**
	 * Returns the index of the first field that matches, checked in the order fname 0, lname 1,
	 * company 2, title 3, or -1 when none matches. An empty filter returns 0.
	 */
	public static int CheckMatchInRec(PurpleContact rec, String filter)
	{
		if (CheckMatchInString(rec.fname, filter) == true)
			return(0);
			
		if (CheckMatchInString(rec.lname, filter) == true)
			return(1);

		if (CheckMatchInString(rec.company, filter) == true)
			return(2);
			
		if (CheckMatchInString(rec.title, filter) == true)
			return(3);
			
		return(-1);
	}
	
	/**
	 * First tries the whole filter against each single field. Failing that, a filter of exactly
	 * two words is tried on every ordered pair of different fields, first word on one field and
	 * second on the other. Example: "j smi" matches fname John with lname Smith.
	 */
	public static boolean CheckMatchWithText(PurpleContact rec,String in_filter)
	{
		if (in_filter == null || in_filter.length() == 0) return(true);
		
		String filter = in_filter;
		
		// Safe because the empty case has already returned; only one trailing space is dropped.
		char lastChar = in_filter.charAt(in_filter.length()-1);
		
		if (lastChar == ' ')
			filter = in_filter.substring(0, in_filter.length()-1);
		
		if (CheckMatchInRec(rec, filter) != -1) return(true);

		String[] parts = filter.split("\\s");
		
		// One word has already failed in CheckMatchInRec, and three or more words are never
		// matched.
		if (parts.length != 2) return(false);

		if (CheckMatchInString(rec.fname, parts[0]) == true &&
			CheckMatchInString(rec.lname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.fname, parts[0]) == true &&
			CheckMatchInString(rec.company, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.fname, parts[0]) == true &&
			CheckMatchInString(rec.title, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.lname, parts[0]) == true &&
			CheckMatchInString(rec.fname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.lname, parts[0]) == true &&
			CheckMatchInString(rec.company, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.lname, parts[0]) == true &&
			CheckMatchInString(rec.title, parts[1]) == true) return(true);
	
		if (CheckMatchInString(rec.company, parts[0]) == true &&
			CheckMatchInString(rec.fname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.company, parts[0]) == true &&
			CheckMatchInString(rec.lname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.company, parts[0]) == true &&
			CheckMatchInString(rec.title, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.title, parts[0]) == true &&
			CheckMatchInString(rec.fname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.title, parts[0]) == true &&
			CheckMatchInString(rec.lname, parts[1]) == true) return(true);
			
		if (CheckMatchInString(rec.title, parts[0]) == true &&
			CheckMatchInString(rec.company, parts[1]) == true) return(true);
	
		return(false);
	}
	
	/**
	 * Nulls sort before any string; non-null strings compare without regard to case.
	 */
	private int CompareStrings(String s1, String s2)
	{
		if (s1 == null && s2 == null) return(0);
		if (s1 != null && s2 == null) return(1);
		if (s1 == null && s2 != null) return(-1);
		
		return(s1.compareToIgnoreCase(s2));
	}
	
	/**
	 * An empty own id never matches, so two contacts without ids do not count as the same; either
	 * id matching, ignoring case, is enough.
	 */
	public boolean IsSameId(String phoneId, String facebookId)
	{
		return ((this.PhonebookId.length() > 0 && this.PhonebookId.equalsIgnoreCase(phoneId)) ||
				(this.FacebookId.length() > 0 && this.FacebookId.equalsIgnoreCase(facebookId)));
	}
	
	/**
	 * Casting throws ClassCastException for any other type. Keys are compared in the order sortBy
	 * selects, each later key only breaking ties. Example under SORT_BY_LAST_FIRST_COMPANY: "Ann
	 * Lee" vs "Bob Lee" ties on lname, then "Ann" before "Bob" gives a negative result. An unknown
	 * sortBy leaves every pair equal.
	 */
	@Override
	public int compareTo(Object __another) 
	{
		int res = 0;
		
    	PurpleContact another = (PurpleContact)__another;
    	
    	switch (PurpleContact.sortBy)
    	{
    	case PurpleContact.SORT_BY_FIRST_LAST_COMPANY:
    		res = CompareStrings(this.fname, another.fname);
    		if (res == 0) res = CompareStrings(this.lname, another.lname);
    		if (res == 0) res = CompareStrings(this.company, another.company);
       		break;
    	case PurpleContact.SORT_BY_LAST_FIRST_COMPANY:
    		res = CompareStrings(this.lname, another.lname);
    		if (res == 0) res = CompareStrings(this.fname, another.fname);
    		if (res == 0) res = CompareStrings(this.company, another.company);
       		break;
    	case PurpleContact.SORT_BY_COMPANY_FIRST_LAST:
    		res = CompareStrings(this.company, another.company);
    		if (res == 0) res = CompareStrings(this.fname, another.fname);
    		if (res == 0) res = CompareStrings(this.lname, another.lname);
       		break;
    	case PurpleContact.SORT_BY_COMPANY_LAST_FIRST:
    		res = CompareStrings(this.company, another.company);
    		if (res == 0) res = CompareStrings(this.lname, another.lname);
    		if (res == 0) res = CompareStrings(this.fname, another.fname);
       		break;
    	}
    	
    	return(res);
	}
	
	/**
	 * Must read in exactly writeExternal's order: two ids, source, onlineStatus, starred, six
	 * strings, a count, then that many ContactMethod objects. Null strings written as "" come back
	 * as "".
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException 
	{
		PhonebookId = input.readUTF();
		FacebookId = input.readUTF();
		
		source = input.readInt();
		
		onlineStatus = input.readInt();
		starred = input.readBoolean();

		fname = input.readUTF();
		lname = input.readUTF();
		
		title = input.readUTF();
		company = input.readUTF();

		abPhotoURL = input.readUTF();
		fbPhotoURL = input.readUTF();
		
		gcpTask = null;
		
		int tot = input.readInt();

		contactMethods = new ArrayList<ContactMethod>();
		
		for (int i=0;i<tot;i++)
		{
			// ContactMethod must itself be serializable for readObject to restore it.
			ContactMethod rec = (ContactMethod)input.readObject();
			contactMethods.add(rec);
		}
	}

	/**
	 * writeUTF cannot take null, so null is written as ""; after a round trip null and "" read
	 * back alike.
	 */
	private void myWriteUTF(ObjectOutput output, String src) throws IOException
	{
		if (src == null)
			output.writeUTF("");
		else
			output.writeUTF(src);
	}
	
	/**
	 * The order here fixes the stream format readExternal depends on; reordering either method
	 * alone breaks stored data.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		
		myWriteUTF(output, PhonebookId);
		myWriteUTF(output, FacebookId);
		
		output.writeInt(source);
		
		output.writeInt(onlineStatus);
		output.writeBoolean(starred);
		
		myWriteUTF(output, fname);
		myWriteUTF(output, lname);
		
		myWriteUTF(output, title);
		myWriteUTF(output, company);
		
		myWriteUTF(output, abPhotoURL);
		myWriteUTF(output, fbPhotoURL);

		// The count goes first so the reader knows how many objects follow.
		output.writeInt(contactMethods.size());
		Iterator<ContactMethod> itr = contactMethods.iterator();
		while (itr.hasNext())
		{
			ContactMethod rec = itr.next();
			
			output.writeObject(rec);
		}
	}

}
