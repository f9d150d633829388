/*
 * Declares the list view index, taken from SCBaseViewHolder's shared counter.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public class SCBaseListViewHolder extends SCBaseViewHolder {
	public static final int VD_LIST = nextVdIndex();
}
