/*
 * Declares the picture view index, taken from SCBaseViewHolder's shared counter.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public abstract class SCBasePictureViewHolder extends SCBaseViewHolder {
	public static final int VD_PICTURE = nextVdIndex();
}
