/*
 * Hands out view-description indices from one static counter that starts at 1, so each constant's
 * value depends on the order in which classes initialize.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public class SCBaseViewHolder {
	
	private static int __vdIndex = 1;
	
	protected static int nextVdIndex() {
		return __vdIndex++;
	}
	

}
