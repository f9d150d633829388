/*
 * Fills a phone number field with a "+" prefix chosen through country or area selection dialogs.
 * The caller sets the current location, then opens a dialog. Each dialog's dismiss listener posts
 * to the given Handler, and the posted callback reads the dialog's selection and replaces the
 * field's whole text. setCurrentLocation, onBrowseAreaClick and both dismiss callbacks are
 * synchronized on this instance; handleBrowseCountry is not.
 */
package com.belmevia.sdk.pub.gui.core.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.belmevia.sdk.lib.core.CoreRegistry;
import com.belmevia.sdk.pub.common.SCPhoneNumberLocation;
import com.belmevia.sdk.pub.gui.dialog.SCDialogAreaSelection;
import com.belmevia.sdk.pub.gui.dialog.SCDialogCountrySelection;
import com.belmevia.sdk.pub.util.SCArea;
import com.belmevia.sdk.pub.util.SCCountry;

public class SCPhoneNumberInputHandler {
	private SCDialogCountrySelection _dialogCountrySelection;
	private SCDialogAreaSelection _dialogAreaSelection;
	private SCPhoneNumberLocation _currentLocation;
	private EditText _editNumber;
	/**
	 * The dismiss callbacks run on this handler's thread and call setText there, so it has to be a
	 * handler for the UI thread.
	 */
	private Handler _handler;
	
	public SCPhoneNumberInputHandler(EditText editNumber, Handler handler){
		_editNumber = editNumber;
		_handler = handler;
	}

	public synchronized void setCurrentLocation(SCPhoneNumberLocation location){
		_currentLocation = location;
	}

	private Context getContext(){
		return _editNumber.getContext();
	}
	
	/**
	 * The area list comes from _currentLocation's country. The text written later uses
	 * _currentLocation's country code.
	 */
	public synchronized void onBrowseAreaClick(){
		if(_currentLocation == null || _currentLocation.country == null){
			return;
		}
		SCCountry dialCountry = _currentLocation.country;
		if(dialCountry != null){
			_dialogAreaSelection = new SCDialogAreaSelection(getContext(), dialCountry);
			_dialogAreaSelection.setOnDismissListener(new OnAreaDialogDismissListener());
			_dialogAreaSelection.show();
		}
	}

	private synchronized void onAreaDialogDismissed(){
		try{
			if(_dialogAreaSelection == null){
				return;
			}

			// The location is checked again because it may have been changed or cleared while the
			// dialog was open.
			if(_currentLocation == null || _currentLocation.country == null){
				return;
			}
			
			SCArea area = _dialogAreaSelection.getSelection();

			if(area != null){

				// Country and area codes are joined with no separator. For example, country code
				// "49" and area "30" give "+4930".
				_editNumber.setText("+" + _currentLocation.country.getCode() + area.getCode());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void handleBrowseCountry(boolean showAllCountries){
		_dialogCountrySelection = new SCDialogCountrySelection(getContext(), showAllCountries, true);
		_dialogCountrySelection.setOnDismissListener(new OnCountryDialogDismissListener());

		if(_currentLocation != null){
			// Pre-selects the current country, which may itself be null.
			_dialogCountrySelection.setSelection(_currentLocation.country);		
		}

		_dialogCountrySelection.show();

	}

	private synchronized void onCountryDialogDismissed(){
		if(_dialogCountrySelection == null){
			return;
		}

		SCCountry country = _dialogCountrySelection.getSelection();
		if(country != null){
			// Only a choice made by hand rewrites the field, so closing the dialog on the
			// pre-selected country leaves the typed number alone.
			if(_dialogCountrySelection.isItemSelectedByHand()){
				_editNumber.setText("+" + country.getCode());
			}
		}
	}

	public class OnCountryDialogDismissListener implements DialogInterface.OnDismissListener{

		@Override
		public void onDismiss(final DialogInterface dialog) {
			// Posting delays reading the selection until the dismiss callback has returned, and
			// moves it onto the handler's thread.
			_handler.post(new Runnable() {

				@Override
				public void run() {
					onCountryDialogDismissed();
				}
			});
		}
		
	}
	
	private class OnAreaDialogDismissListener implements DialogInterface.OnDismissListener{

		@Override
		public void onDismiss(DialogInterface dialog) {
			_handler.post(new Runnable() {
				
				@Override
				public void run() {
					onAreaDialogDismissed();
				}
			});
		}
	}
}
