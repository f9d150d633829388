package com.belrarex.zula.activities.google_drive;

/**
 * The kinds of Drive files that can be attached to a post: Google documents (shared as PDF
 * exports), PDF, Office documents, text and images.
 */
public class MimeTypesList {
	public static final String[] MIME_TYPES = {
			"application/vnd.google-apps.document",
			"application/vnd.google-apps.spreadsheet",
			"application/vnd.google-apps.presentation",
			"application/pdf",
			"application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-powerpoint",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"text/plain",
			"image/jpeg",
			"image/png",
			"image/gif"
	};
}
