/*
 * Hides and shows the soft keyboard for given views through the InputMethodManager of the stored
 * Context. Each hide clears selection and focus before asking to hide the window's keyboard, and
 * the flag chosen by setForced applies to every later hide. The methods return this so calls can
 * be chained.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.LinkedList;

public class KeyboardUtils {

	Context context;

	/**
	 * HIDE_IMPLICIT_ONLY leaves a keyboard that was opened explicitly; setForced(true) switches
	 * this to 0, which hides the keyboard in either case.
	 */
	private int flags = InputMethodManager.HIDE_IMPLICIT_ONLY;
	
	public KeyboardUtils(Context context) {
		this.context = context;
	}
	
	public void takeKeyboardDownFromViews(final View... views) {
		// The views are handled on the main thread 200 ms later, so this can be called from any
		// thread. All views lose focus before any hide request is made.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() {
				for (View v : views) {
					v.setSelected(false);
					v.clearFocus();
				}
				for (View v : views) {
					hideKeyboard(v);
				}
			}
		}, 200L);
	}
	
	public KeyboardUtils hideKeyboard(View view) {
		view.setSelected(false);
		view.clearFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
		return this;
	}
	
	public KeyboardUtils hideKeyboardFromEditView(EditText editText) {
		editText.setSelected(false);
		editText.clearFocus();
		return hideKeyboard(editText);
	}

	/**
	 * Collects the visible EditTexts under rootView, then clears focus on all of them before
	 * hiding each one's window keyboard.
	 */
	public KeyboardUtils hideKeyboardFromAllDescends(View rootView) {
		LinkedList<EditText> viewsToHide = new LinkedList<EditText>();
		findAllEditTexts(viewsToHide, rootView);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (EditText editText : viewsToHide) {
			editText.setSelected(false);
			editText.clearFocus();
		}
		for (EditText editText : viewsToHide) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), flags);
		}
		return this;
	}
	
	private void findAllEditTexts(LinkedList<EditText> views, View rootView) {
		// A hidden EditText is skipped, and an EditText is never descended into. Invisible
		// ViewGroups are still searched.
		if (rootView instanceof EditText && rootView.getVisibility() == View.VISIBLE) {
			views.add((EditText) rootView);
		} else if (rootView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)rootView;
			int c = vg.getChildCount();
			for (int i = 0;i < c;i++) {
				findAllEditTexts(views, vg.getChildAt(i));
			}
		}
	}
	
	public KeyboardUtils setForced(boolean setForced) {
		this.flags = setForced? 0:InputMethodManager.HIDE_IMPLICIT_ONLY;
		return this;
	}

	public KeyboardUtils showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		view.setSelected(true);
		return this;
	}
}
