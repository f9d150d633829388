/*
 * A country picker dialog: it lists countries, narrows the list as the user types in the search
 * box, and on a tap records the tapped country as the selection and closes. When the default
 * checkbox is ticked, the tapped country's code is also saved to preferences and to
 * CountryCodeStore. With forceDefault the box is ticked and hidden, so every tap saves a default.
 * Callers can preset a country with setSelection, which scrolls to it. They can then read
 * getSelection and use isItemSelectedByHand to tell a user tap from that preset value.
 */
package com.belmevia.sdk.pub.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belmevia.sdk.R;
import com.belmevia.sdk.lib.countries.CountryAdapter;
import com.belmevia.sdk.lib.country.CountryCodeStore;
import com.belmevia.sdk.lib.country.manager.CountryManager;
import com.belmevia.sdk.lib.util.NetworkUtil.PrefUtils;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;
import com.belmevia.sdk.pub.util.SCCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

public class SCDialogCountrySelection extends Dialog {

	public SCDialogCountrySelection(Context context, boolean forceDefault, boolean allCountries){
		super(context);
		_forceDefault = forceDefault;

		if(forceDefault){
			getWindow().setTitle(getContext().getString(R.string.sc_dlg_default_country_code_title));
		}
		else{
			// set no titlebar
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Comes after the window setup because a window feature such as no-title must be requested
		// before content is added. It also comes before initChildren, whose findViewById calls
		// need the inflated layout.
		setContentView(R.layout.sc_dialog_country_selection);

		initChildren(allCountries);
	}

	private void initChildren(boolean allCountries) {
		_list = (ListView) findViewById(R.id.view_country_selection_list);
		_cbSetDefault = (CheckBox) findViewById(R.id.view_country_selection_cb_default);
		_list.setFastScrollEnabled(true);

		_editSearch = (EditText) findViewById(R.id.view_country_selection_edit_search);

		if(_forceDefault){
			_cbSetDefault.setChecked(true);
			_cbSetDefault.setVisibility(View.GONE);
		}

		// The flag passed is the negation of allCountries. The sorted set is copied into a list so
		// the search filter can walk it in sorted order.
		SortedSet<SCCountry> countrySet = CountryManager.getInstance().getCountries(getContext(), !allCountries);
		_countries = new ArrayList(countrySet);
		_adapter = new CountryAdapter(getContext(), allCountries, android.R.layout.simple_list_item_1, _countries);
		_list.setAdapter(_adapter);

		initActionListeners();

		// Runs with whatever _selection holds at construction. A fresh dialog has none yet, so
		// setSelection calls this again once a country is given.
		scrollToSelection();
	}

	/**
	 * Only afterTextChanged acts, re-filtering the list once per edit of the search text.
	 */
	private class OnSearchChangedListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			onSearchChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	private class OnItemClickedListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(_adapter == null){
				assert(false);
				return;
			}

			// Set before dismissal so isItemSelectedByHand reports true after a tap; setSelection
			// resets it to false.
			_isItemSelectedByHand = true;

			// The position refers to the adapter's current, possibly filtered, list, so the item
			// is read from the adapter and not from _countries.
			_selection = _adapter.getItem(position);
			if(_cbSetDefault.isChecked()){
				if(_selection != null){
					String key = getContext().getString(R.string.key_defaultCountryCode);
					// The numeric code is stored as its decimal string, for example code 49
					// becomes "49". The same string goes to preferences and to the in-memory
					// store.
					String countryCode = Integer.toString(_selection.getCode());
					PrefUtils.putString(getContext(), key, countryCode);
					CountryCodeStore.getInstance().setDefaultCode(countryCode);
				}
			}
			dismiss();
		}

	}

	private void initActionListeners(){
		_list.setOnItemClickListener(new OnItemClickedListener());
		_editSearch.addTextChangedListener(new OnSearchChangedListener());
	}

	/**
	 * Returns false and leaves the scroll position alone when the adapter reports a negative index
	 * for the selection.
	 */
	private boolean scrollToSelection() {
		assert(_adapter != null); 
		int idx = _adapter.getPositionOf(_selection);
		if(idx < 0)
			return false;
		_list.setSelection(idx);
		return true;
	}

	public SCCountry getSelection(){
		return _selection;
	}

	public void setSelection(SCCountry selection) {
		_isItemSelectedByHand = false;

		_selection = selection;

		scrollToSelection();
	}

	public boolean isItemSelectedByHand(){
		return _isItemSelectedByHand;
	}

	// Filters the list to countries whose name, or a "/"-separated part of it, starts with the search text
	private synchronized void onSearchChanged(){
		if(_adapter == null)
			return;


		// Search text and names are both lowercased with the default locale, so matching ignores
		// case. Empty text matches every name through startsWith. A name also matches when the
		// text starts one of its "/"-separated parts: "her" matches "bosnia/herzegovina" through
		// "/her".
		String txt = _editSearch.getText().toString().toLowerCase(Locale.getDefault());
		String txtSlashed = "/" + txt;
		List<SCCountry> countries = new ArrayList<SCCountry>();
		for(SCCountry country : _countries){
			// Countries with an empty name never appear in the filtered list, not even for an
			// empty search.
			if(StringUtils.isEmpty(country.getName()))
				continue;
			String name = country.getName().toLowerCase(Locale.getDefault());
			if(name.startsWith(txt) || name.contains(txtSlashed)){
				countries.add(country);
			}
		}

		// Only the adapter's displayed list is replaced. _countries keeps the full list, so
		// clearing the search shows every named country again.
		CountryAdapter ca = (CountryAdapter) _list.getAdapter();
		ca.setCountries(countries);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Gives the list initial focus rather than the search field.
		_list.requestFocus();
	}

	/**
	 * Null until a tap or setSelection sets it.
	 */
	private SCCountry _selection;
	private boolean _isItemSelectedByHand = false;
	private final boolean _forceDefault;
	private CheckBox _cbSetDefault;
	/**
	 * Full sorted list built once in initChildren; filtering reads it but never changes it.
	 */
	List<SCCountry> _countries;
	private EditText _editSearch;
	private CountryAdapter _adapter;
	private ListView _list;
}
