/* Stand-in for Google Play services' DriveId, which no registry serves: only the members this project calls. */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the Drive file picker answers with: the picked file's resource id, as the Drive REST API knows it.
 */
public class DriveId implements Parcelable {

	private final String resourceId;

	public DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceId() {
		return resourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(resourceId);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
