/* Stand-in for the VoIP SDK's SectionedCursorAdapter, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.adapter.section;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Cursor adapter without section headers: list positions and cursor positions are the same.
 */
public abstract class SectionedCursorAdapter extends CursorAdapter {

	public SectionedCursorAdapter(Context context, Cursor cursor, int headerLayout, int headerTitleId, String headerTitle) {
		super(context, cursor, 0);
	}

	public int getPositionOfCursorItem(int cursorPosition) {
		return cursorPosition;
	}
}
