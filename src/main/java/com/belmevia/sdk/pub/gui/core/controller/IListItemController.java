/*
 * Contract for a controller bound to one list item: it takes item data with a notify flag, int
 * flags, an item type and a decorator. It also extends View.OnAttachStateChangeListener, so
 * implementors receive attach and detach callbacks.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.view.View;

import com.belmevia.sdk.pub.gui.core.decorator.IDecorator;

public interface IListItemController<T, V extends IListItemViewHolder> extends View.OnAttachStateChangeListener, IController {
	
	void setData(T data, boolean notify);
	
	void setFlags(int flags);
	
	void setListItemType(int type);
	
	void setDecorator(IDecorator decorator, boolean preAnimate);

}
