/*
 * Controller factory for list items that adds an overload receiving the item's data at creation
 * time.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.view.View;

public interface IListItemControllerFactory<T, M extends IListItemController<T, ? extends IListItemViewHolder>> extends IControllerFactory<M> {
	
	M onCreateController(View containerView, SCViewDescription viewDescription, T data);

}
