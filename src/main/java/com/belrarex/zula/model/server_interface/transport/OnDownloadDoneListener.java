package com.belrarex.zula.model.server_interface.transport;

import java.io.File;

/**
 * Interface to let transport know whether a download was successful or not 
 */
public interface OnDownloadDoneListener {
	/**
	 * Signal done with the download
	 * @param result the file that was downloaded upon success or null on failure
	 * @param requestCode the request code that was received
	 * @param postId the id of the post that owns this blob
	 * @param exception that arose during the process or null if none
	 */
	void done(File result, int requestCode, String postId, Exception exception);
	/**
	 * Signals that the download has begun; it carries no arguments, so request details arrive only
	 * through done.
	 */
	void started();
}
