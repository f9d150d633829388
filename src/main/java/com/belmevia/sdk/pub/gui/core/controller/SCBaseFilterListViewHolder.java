/*
 * Adds seven index constants for a search and filter bar to the list index inherited from
 * SCBaseListViewHolder; each constant takes the next value of SCBaseViewHolder's shared counter.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public class SCBaseFilterListViewHolder extends SCBaseListViewHolder {


	public static final int VD_BUTTON_SEARCH = nextVdIndex();
	public static final int VD_EDIT_SEARCH = nextVdIndex();
	public static final int VD_CONTAINER_FILTER_DISPLAY = nextVdIndex();
	public static final int VD_BUTTON_FILTER = nextVdIndex();
	public static final int VD_TEXT_CURRENT_FILTER = nextVdIndex();
	public static final int VD_BUTTON_CLEAR_FILTERS = nextVdIndex();
	public static final int VD_CONTAINER_FILTER = nextVdIndex();

}
