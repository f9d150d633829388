/*
 * Turns cursor rows into list item views, each driven by its own controller. newView converts the
 * row with onCreateData, inflates the item layout, asks the factory for a controller and stores it
 * in a map keyed by the view. bindView looks that controller up for the given view, refreshes its
 * list item type and data, then applies the flags and a freshly made decorator. Subclasses supply
 * onCreateData and onCreateDecorator, and may override the view description, the inflation and
 * onUpdateView. Without a factory no controllers are made, so binding sets nothing on any view.
 */
package com.belmevia.sdk.pub.gui.core.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.R;
import com.belmevia.sdk.lib.adapter.section.SectionedCursorAdapter;
import com.belmevia.sdk.pub.gui.core.controller.IListItemController;
import com.belmevia.sdk.pub.gui.core.controller.IListItemControllerFactory;
import com.belmevia.sdk.pub.gui.core.controller.IListItemViewHolder;
import com.belmevia.sdk.pub.gui.core.controller.SCViewDescription;
import com.belmevia.sdk.pub.gui.core.decorator.IDecorator;

import java.util.HashMap;
import java.util.Map;

/**
 * Special list adapter for supporting the Mediator pattern using Cursor instead of Array for the data.
 */
public abstract class SCBaseControllerCursorAdapter<T, M extends IListItemController<T, ? extends IListItemViewHolder>, F extends IListItemControllerFactory<T, M>, D extends IDecorator<M>>extends SectionedCursorAdapter {

	private final int _itemLayout;
	private final int _flags;
	private F _controllerFactory = null;
	/**
	 * Keyed by the inflated item view. Entries are added only in onNewController, and bindView
	 * depends on finding them.
	 */
	private final Map<View, M> _controllers = new HashMap<View, M>();
	private SCViewDescription _viewDesription;

	public SCBaseControllerCursorAdapter(Context context, Cursor cursor, int itemLayout, String headerTitle, F controllerFactory, SCViewDescription viewDescription, int flags) {
		// The section header layout and its title view id go to the sectioned base class.
		super(context, cursor, R.layout.sc_std_list_header, R.id.list_header_title, headerTitle);
		_itemLayout = itemLayout;
		_flags = flags;
		_viewDesription = viewDescription;
		_controllerFactory = controllerFactory;

		Ln.d("fc_tmp", "BaseMediatorCursorAdapter.<init> - cursor count: %d", (cursor != null) ? cursor.getCount() : -1);
	}

	/**
	 * Implement this in order to handle different Views and Models (Controllers) for different data items.
	 */
	protected SCViewDescription onCreateViewDescription(T data){
		// Default ignores the data and returns the description given at construction, which is
		// null when the shorter constructor was used.
		return _viewDesription;
	}
	
	public SCBaseControllerCursorAdapter(Context context, Cursor cursor, int itemLayout, String headerTitle, F controllerFactory, int flags) {
		this(context, cursor, itemLayout, headerTitle, controllerFactory, null, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The data is built before inflation so that onInflateView and onNewController can choose
		// the layout and controller per row.
		T data = onCreateData(cursor);

		View view = onInflateView(li, cursor, data, parent);	
	
		// The returned controller is ignored here; what matters is that it is registered in the
		// map before bindView looks it up.
		onNewController(context, view, cursor, data);
		
		return view;
	}

	/**
	 * Just wrap this and inflate with context if your layout requires it.
	 */
	protected View onInflateView(LayoutInflater inflater, Cursor cursor, T data, ViewGroup parent){
		// Inflating with a null parent means the layout_ attributes of the layout's root are not
		// applied against the list.
		return inflater.inflate(_itemLayout, null);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		T data = onCreateData(cursor);
		// The controller gets its type and data first, so updateView then decorates a controller
		// that already holds the current row.
		updateMediator(context, view, cursor, data);
		updateView(view, data);
	}


	private void updateMediator(Context context, View view, Cursor cursor, T data) {
		if(_controllerFactory != null) {
			M mediator = _controllers.get(view);
			if(mediator != null) {
				// The cursor row is first mapped to an adapter position by the sectioned base
				// class, and only then is the item view type asked for.
				mediator.setListItemType(getItemViewType(getPositionOfCursorItem(cursor.getPosition())));
				mediator.setData(data, false);
			}

		}
	}

	/**
	 * Will be called upon new view to instantiate and return a controller according to the factory of this adapter (or whatever you implement here).
	 */
	protected M onNewController(Context context, View view, Cursor cursor, T data) {
		// With no factory nothing is registered, so later binds of this view find no controller
		// and skip it.
		if(_controllerFactory == null) {
			Ln.e("fc_error", "* * * Warning: JoinedContactCursorAdapter.onNewMediator() - invalid data!");
			return null;
		}
		
		
		SCViewDescription desc = onCreateViewDescription(data);
		M controller = _controllerFactory.onCreateController(view, desc, data);
		controller.setListItemType(getItemViewType(getPositionOfCursorItem(cursor.getPosition())));

		_controllers.put(view, controller);
		// The controller is registered for its view's attach and detach callbacks.
		view.addOnAttachStateChangeListener(controller);
		return controller;
	}

	/**
	 * Hook run on every bind, after the flags are set and before the decorator is created. The
	 * default does nothing.
	 */
	protected void onUpdateView(M controller, View view, T data){
		
	}
	
	private void updateView(View view, T data) {
		if(data == null) {
			Ln.e("fc_error", "* * * Warning: JoinedContactCursorAdapter.updateView() - data is null!");
			return;
		}

		try {
			if(_controllerFactory != null) {
				M controller = _controllers.get(view);

				if(controller == null) {
					Ln.d("fc_error", "* * * Warning: BaseMediatorCursorAdapter.updateView() - No (controller) found for this view: %s", view);
					return;
				}

				controller.setFlags(_flags);
				
				onUpdateView(controller, view, data);
				D decorator = onCreateDecorator(controller);
				// A new decorator is created on every bind, so a recycled view never keeps the
				// previous row's decorator.
				controller.setDecorator(decorator, true);
			}
		} catch(Exception e) {
			// Exceptions from subclass hooks or the controller are printed and dropped, so one
			// failing row does not stop the list from binding.
			e.printStackTrace();
		}
	}

	/**
	 * Called in newView and again in bindView. A CursorAdapter binds each newly created view, so
	 * one row may be converted twice.
	 */
	protected abstract T onCreateData(Cursor cursor);

	protected abstract D onCreateDecorator(M controller);

}
