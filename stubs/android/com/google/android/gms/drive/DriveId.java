/* Stand-in for Google Play services' DriveId, which no registry serves: only the members this project calls. */
package com.google.android.gms.drive;

import android.os.Parcelable;

/**
 * Only the Drive file picker hands one out, and it can't be had here.
 */
public abstract class DriveId implements Parcelable {

	public abstract String getResourceId();
}
