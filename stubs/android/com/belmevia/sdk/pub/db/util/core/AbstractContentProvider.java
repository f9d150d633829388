/* Stand-in for the VoIP SDK's AbstractContentProvider, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.util.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider base that is set up lazily. Without the SDK's database layer no query is
 * answered: queries give no cursor and changes touch no rows.
 */
public abstract class AbstractContentProvider<T> extends ContentProvider {
	private DatabaseHelper helper;
	private String authority;

	protected abstract boolean lazyInitialize();

	protected void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}

	protected void setAuthority(String authority) {
		this.authority = authority;
	}

	protected void initialize(Class<?>[] classes) {
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
