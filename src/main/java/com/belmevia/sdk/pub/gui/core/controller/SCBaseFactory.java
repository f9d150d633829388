/*
 * Builds a controller from a view description that the subclass supplies, and can host that
 * controller inside an anchored popup. createController asks onCreateViewDescription for the
 * description and passes it, with the container view, to the wrapped IControllerFactory. It then
 * stores the new controller's request listener, so only the most recently built controller's
 * listener is kept. createPopup first builds a controller over the popup view, then wraps that
 * view in an AnchorPopup and shows it near the anchor.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.belmevia.sdk.pub.gui.core.common.AnchorPopup;

public abstract class SCBaseFactory<T extends IController> implements IControllerRequestListener {

	
	private IControllerFactory<T> _controllerFactory;
	private IControllerRequestListener _origRequestListener;
	private AnchorPopup _popup;

	protected SCBaseFactory(IControllerFactory<T> controllerFactory) {
		_controllerFactory = controllerFactory;
	}

	public T createController(Activity context, View containerView) {
		
		SCViewDescription vd = onCreateViewDescription();
		T controller = _controllerFactory.onCreateController(containerView, vd);
		_origRequestListener = controller.getRequestListener();

		return controller;
	}

	public AnchorPopup createPopup(Activity context, int res, View anchor,  int w, int h) {
		// Inflates with a null parent, so the layout root gets no parent layout params; the view
		// is then handed to the overload below.
		return createPopup(context, LayoutInflater.from(context).inflate(res, null), anchor, w, h);
	}
	
	public AnchorPopup createPopup(Activity context, View popupView,  View anchor,  int w, int h) {
		createController(context, popupView);

		_popup = new AnchorPopup(popupView, w, h, true);
		_popup.showAtAutoLocation(anchor);

		return _popup;
	}
	
	protected abstract SCViewDescription onCreateViewDescription(); 

}
