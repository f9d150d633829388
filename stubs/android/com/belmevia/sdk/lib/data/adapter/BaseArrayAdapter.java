/* Stand-in for the VoIP SDK's BaseArrayAdapter, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.data.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the items, so replacing them leaves the caller's list as it is.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

	public BaseArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>(objects));
	}

	public int getPositionOf(T item) {
		return getPosition(item);
	}

	public void setCountries(List<T> items) {
		setNotifyOnChange(false);
		clear();
		addAll(items);
		notifyDataSetChanged();
	}
}
