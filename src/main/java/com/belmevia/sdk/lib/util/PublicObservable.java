/*
 * Makes Observable.setChanged public, so code outside a subclass can mark a change before calling
 * notifyObservers.
 */
package com.belmevia.sdk.lib.util;

import java.util.Observable;

public final class PublicObservable extends Observable {

	@Override
	public final void setChanged() {
		super.setChanged();
	}
	
}
