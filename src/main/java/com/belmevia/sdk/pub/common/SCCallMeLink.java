/*
 * Describes a call-me link by its id and active flag, builds the link address lazily from the id,
 * and can be made from the root element of a DOM document or sent through a Parcel. _isLinkValid
 * marks the address in _link as built, and only setId clears it.
 */
package com.belmevia.sdk.pub.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.belmevia.sdk.lib.common.callme.CallMeLinks;
import com.belmevia.sdk.lib.util.text.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SCCallMeLink extends CallMeLinks.CallMeLink implements Parcelable {
	private String _id;
	private boolean _isActive;
	private boolean _isLinkValid = false;
	private String _link;
	
	private static final String __attrLinkId = "linkid";
	private static final String __attrActive = "active";
	
	public SCCallMeLink() {
		
	}
	
	public SCCallMeLink(String id, boolean isActive) {
		setId(id);
		setActive(isActive);
	}
	
	/**
	 * A null source leaves every field at its default, with no id and an inactive link.
	 */
	public SCCallMeLink(SCCallMeLink other) {
		if(other != null) {
			this._id = other._id;
			this._link = other._link;
			this._isActive = other._isActive;
			this._isLinkValid = other._isLinkValid;
		}
	}
	
	/**
	 * Reads the id, the link and a two-item boolean array in the same order writeToParcel writes
	 * them, so the cached link and its valid flag are carried across too.
	 */
	public SCCallMeLink(Parcel parcel) {
		this._id = parcel.readString();
		this._link = parcel.readString();
		final boolean[] array = new boolean[2];
		parcel.readBooleanArray(array);
		this._isActive = array[0];
		this._isLinkValid = array[1];
	} 
	 
	public void setId(String id) {
		this._id = id;
		_isLinkValid = false;
	}

	public String getId() {
		return _id;
	}

	public void setActive(boolean isActive) {
		this._isActive = isActive;
	}

	public boolean isActive() {
		return _isActive;
	}

	/**
	 * A null or empty id gives an empty string. Any other id is appended as the id query parameter
	 * of a fixed address, so id abc ends in ?id=abc. The result is kept until setId changes the
	 * id.
	 */
	public String getLink() {
		if(!_isLinkValid) {
			if(StringUtils.isNullOrEmpty(_id)) {
				_link = "";
			}
			else {
				_link = "http://www.linkservice.example/callme/index.html?id=" + _id;
			}
			_isLinkValid = true;
		}
		return _link;
	}
	
	@Override
	public String toString() {
		return "CallMeLink [_id=" + _id + ", _link=" + _link + ", _isActive=" + _isActive + ", _isLinkValid="
				+ _isLinkValid + "]";
	}

	public static SCCallMeLink create(Document document) {
		try {
			
			if(document == null || document.getDocumentElement() == null) {
				return null;
			}
			
			final Element ele = document.getDocumentElement();
			String id = 		ele.getAttribute(__attrLinkId);
			String attrActive = ele.getAttribute(__attrActive);
			// DOM getAttribute returns an empty string for a missing attribute, so both attributes
			// must be present and non-empty, or null is returned.
			if(StringUtils.isNullOrEmpty(id) || StringUtils.isNullOrEmpty(attrActive)) {
				return null;
			}
			
			// Only the exact lowercase text true counts as active; True or 1 give false.
			final boolean isActive = attrActive.equals("true");
			return new SCCallMeLink(id, isActive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	public static final Parcelable.Creator<SCCallMeLink> CREATOR = new Parcelable.Creator<SCCallMeLink>() {
        @Override
        public SCCallMeLink createFromParcel(Parcel in) {
            return new SCCallMeLink(in);
        }

        @Override
        public SCCallMeLink[] newArray(int size) {
            return new SCCallMeLink[size];
        }
    };
	
	
    @Override
    public int describeContents() {
        return 0;
    }
	
	
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
    	dest.writeString(_id);
    	dest.writeString(_link);
    	dest.writeBooleanArray(new boolean[]{_isActive, _isLinkValid});
    }
}
