/*
 * A PopupWindow that places itself beside an anchor view, on a side chosen by which quarter of the
 * screen holds the anchor's bottom-right corner. showAtAutoLocation centres it in the activity's
 * decor view when no anchor is given. Otherwise getAutoLocation picks one of four placement
 * methods. Each one offsets from the anchor's window location, pulls the popup back inside the
 * screen dimension, then raises negative coordinates to zero. _preferVertical changes only the
 * top-right placement. The contexts of the content view and of the anchor are cast to Activity.
 */
package com.belmevia.sdk.pub.gui.core.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.R;
import com.belmevia.sdk.lib.util.network.EmailUtils;
import com.belmevia.sdk.pub.util.Dimension;

@SuppressLint("ViewConstructor")
public class AnchorPopup extends PopupWindow{

	/**
	 * Set by the constructor and read only by getLocationForTopRightAnchor.
	 */
	public boolean _preferVertical = false;
	
	public AnchorPopup(View view, int width, int height, boolean preferVertical) {
		super(view, width, height);
		_preferVertical = preferVertical;
		// This runs inside the constructor, so an override of onCreated runs before the subclass's
		// own field initialisers.
		onCreated();
	}

	protected void onCreated(){
		setOutsideTouchable(true);
		setFocusable(true);
		// Lets the soft keyboard work together with input fields inside the popup.
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		Resources res = getContentView().getResources();

		setBackgroundDrawable(res.getDrawable(R.drawable.sc_std_dialog_background_shape));
	}
	
	/**
	 * Shows this popup at new automatically adapted and calculated screen position.
	 * @param anchor View to work with. If anchor is null this puppUp will be centered on screen.
	 */
	public void showAtAutoLocation(View anchor){
		
		if(anchor == null){
			// The content view's context must be an Activity, or this cast throws
			// ClassCastException.
			View parent = ((Activity)getContentView().getContext()).getWindow().getDecorView();
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
		else{
			View parent = ((Activity)anchor.getContext()).getWindow().getDecorView();
			Point location = getAutoLocation(anchor);
			// With NO_GRAVITY, x and y are offsets from the top-left of the decor view.
			showAtLocation(parent, Gravity.NO_GRAVITY, location.x, location.y);			
		}
	
	}

	protected Point getAutoLocation(View anchor){
		if(anchor == null){
			throw new IllegalArgumentException("anchor mast not be null!");
		}
		
		Point newLoc = null;
		
		Dimension screen = EmailUtils.getScreenDimension(anchor.getContext());
		int [] anchorLoc = new int[2];
		anchor.getLocationInWindow(anchorLoc);
		
		// The quadrant is decided by the anchor's bottom-right corner. For example, on a 1080x1920
		// screen an anchor at (100,1500) sized 200x100 has its corner at (300,1600); 300 < 540 and
		// 1600 >= 960, so the bottom-left placement is used.
		anchorLoc[0] += anchor.getWidth();
		anchorLoc[1] += anchor.getHeight();
		
		if(anchorLoc[0] < (screen.width / 2)){
			if(anchorLoc[1] < (screen.height / 2)){
				newLoc = getLocationForTopLeftAnchor(anchor);
			}
			else{
				newLoc = getLocationForBottomLeftAnchor(anchor);
			}
		}
		else{
			if(anchorLoc[1] < (screen.height / 2)){
				newLoc = getLocationForTopRightAnchor(anchor);
			}
			else{
				newLoc = getLocationForBottomRightAnchor(anchor);
			}
		}

		return newLoc;
	}
	
	protected Point getLocationForTopLeftAnchor(View anchor){
		Ln.d("fc_tmp", "AnchorPopup.getLocationForTopLeftAnchor()");
		Dimension sdim = EmailUtils.getScreenDimension(anchor.getContext());
		int [] aloc = new int[2];
		Point ploc = new Point();
		
		anchor.getLocationInWindow(aloc);

		// The popup goes to the right of the anchor, with the two top edges aligned.
		ploc.x = aloc[0] + anchor.getWidth();
		ploc.y = aloc[1];

		// Shifts the popup left so its right edge meets the screen edge; getWidth and getHeight
		// are the popup's own size.
		if(ploc.x + getWidth() > sdim.width){
			ploc.x = sdim.width - getWidth();
		}
		
		if(ploc.y + getHeight() > sdim.height){
			ploc.y = sdim.height - getHeight();
		}
		
		// Applied after the edge clamps, so a popup larger than the screen sticks to the left or
		// top edge instead of going negative.
		ploc.x = Math.max(0, ploc.x);
		ploc.y = Math.max(0, ploc.y);
		return ploc;
	}
	
	protected Point getLocationForTopRightAnchor(View anchor){
		Ln.d("fc_tmp", "AnchorPopup.getLocationForTopRightAnchor()");
		Dimension sdim = EmailUtils.getScreenDimension(anchor.getContext());
		int [] aloc = new int[2];
		Point ploc = new Point();
		
		anchor.getLocationInWindow(aloc);

		// In vertical mode the popup sits below the anchor with the right edges aligned. Otherwise
		// it sits to the left of the anchor with the top edges aligned.
		if(_preferVertical){
			ploc.x = aloc[0] - getWidth() + anchor.getWidth();
		}
		else{
			ploc.x = aloc[0] - getWidth();
		}
		
		if(_preferVertical){
			ploc.y = aloc[1] + anchor.getHeight();
		}
		else{
			ploc.y = aloc[1];
		}

		if(ploc.x + getWidth() > sdim.width){
			ploc.x = sdim.width - getWidth();
		}
		
		if(ploc.y + getHeight() > sdim.height){
			ploc.y = sdim.height - getHeight();
		}
		
		ploc.x = Math.max(0, ploc.x);
		ploc.y = Math.max(0, ploc.y);
		return ploc;
	}
	
	protected Point getLocationForBottomLeftAnchor(View anchor){
		Ln.d("fc_tmp", "AnchorPopup.getLocationForBottomLeftAnchor()");
		Dimension sdim = EmailUtils.getScreenDimension(anchor.getContext());
		int [] aloc = new int[2];
		Point ploc = new Point();
		
		anchor.getLocationInWindow(aloc);

		ploc.x = aloc[0] + anchor.getWidth();
		// To the right of the anchor, with the bottom edges aligned. For example, an anchor at
		// y=1500 with height 100 and a popup height of 400 gives y=1200.
		ploc.y = aloc[1] + anchor.getHeight() - getHeight();

		if(ploc.x + getWidth() > sdim.width){
			ploc.x = sdim.width - getWidth();
		}
		
		if(ploc.y + getHeight() > sdim.height){
			ploc.y = sdim.height - getHeight();
		}
		
		ploc.x = Math.max(0, ploc.x);
		ploc.y = Math.max(0, ploc.y);
		return ploc;
	}
	
	protected Point getLocationForBottomRightAnchor(View anchor){
		Ln.d("fc_tmp", "AnchorPopup.getLocationForBottomRightAnchor()");
		Dimension sdim = EmailUtils.getScreenDimension(anchor.getContext());
		int [] aloc = new int[2];
		Point ploc = new Point();
		
		anchor.getLocationInWindow(aloc);

		// To the left of the anchor, with the bottom edges aligned, mirroring the bottom-left
		// case.
		ploc.x = aloc[0] - getWidth();
		ploc.y = aloc[1] + anchor.getHeight() - getHeight();

		if(ploc.x + getWidth() > sdim.width){
			ploc.x = sdim.width - getWidth();
		}
		
		if(ploc.y + getHeight() > sdim.height){
			ploc.y = sdim.height - getHeight();
		}
		
		ploc.x = Math.max(0, ploc.x);
		ploc.y = Math.max(0, ploc.y);
		return ploc;
	}

}
