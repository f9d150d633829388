/*
 * Serializable value that carries a shared Drive file's name, thumbnail link, downloadable link
 * and MIME type back to the caller as an Intent extra.
 */
package com.belrarex.zula.activities.google_drive;

import java.io.Serializable;

public class GoogleDriveFileDescriptor implements Serializable {
	private String downloadableLink;
	private final String thumbnailLink;
	private String name;
	private String mimeType;

	public GoogleDriveFileDescriptor(String name, String thumbnailLink,
			String downloadableLink, String mimeType) {
		this.thumbnailLink = thumbnailLink;
		this.name = name;
		this.downloadableLink = downloadableLink;
		this.mimeType = mimeType;
	}
	
	/**
	 * Valid only when both the link and the MIME type are non-null; a missing name or thumbnail
	 * does not count.
	 */
	public boolean isValid() {
		return downloadableLink != null && mimeType != null;
	}

	public String getDownloadableLink() {
		return downloadableLink;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}
	
	public String getName() {
		return name;
	}
}
