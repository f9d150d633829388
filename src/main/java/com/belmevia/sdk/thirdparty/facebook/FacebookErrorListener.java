/*
 * Base listener that logs the four failure callbacks of AsyncFacebookRunner under the tag Facebook
 * and prints their stack traces, so subclasses only supply onComplete. None of these callbacks
 * touch a lock or result field, so a caller waiting on a subclass learns of such a failure only
 * through its own timeout.
 */
package com.belmevia.sdk.thirdparty.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class FacebookErrorListener implements AsyncFacebookRunner.RequestListener {
	

	@Override
	public void onIOException(IOException e, Object state) {
		try {
			//Guard
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
		catch (Exception ex) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		try {
			//Guard
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
		catch (Exception ex) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		try {
			//Guard
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
		catch (Exception ex) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		try {
			//Guard
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
		catch (Exception ex) {
			e.printStackTrace();
		}
		
	}

	

}
