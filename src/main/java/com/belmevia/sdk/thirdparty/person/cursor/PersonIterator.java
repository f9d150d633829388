package com.belmevia.sdk.thirdparty.person.cursor;

import android.database.Cursor;
import android.util.Log;

import com.belmevia.sdk.thirdparty.person.model.Person;

import java.util.Iterator;

public final class PersonIterator implements Iterator {
	private final Cursor cursor;
	
	/**
	 * @param cursor
	 *    the Cursor must have the following structure: the Id is the
	 *    first column, the Name is in the 2nd column.
	 */
	public PersonIterator(Cursor cursor) {
		this.cursor = cursor;
		// Rewinds to before the first row so the first next() lands on row 0, whatever position
		// the cursor had.
		this.cursor.moveToPosition(-1);
	}

	@Override
	public boolean hasNext() {
		return !(this.cursor.isLast() || this.cursor.isAfterLast());
	}

	@Override
	public Object next() {

		this.cursor.moveToNext();
		// Reads the id from column 0 and the name from column 1, per the constructor's cursor
		// contract.
		long personId = this.cursor.getLong(0);
		String name = this.cursor.getString(1);
		
		return Person.create(personId, name);
	}

	@Override
	public void remove() {
		Log.e("PersonItertaor", "Remove doesn't have any effect on a PersonIterator");
		
	}

}
