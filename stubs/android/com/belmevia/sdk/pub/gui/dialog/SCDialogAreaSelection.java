/* Stand-in for the VoIP SDK's SCDialogAreaSelection, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.belmevia.sdk.pub.util.SCArea;
import com.belmevia.sdk.pub.util.SCCountry;

/**
 * No area table is bundled here, so nothing can be selected.
 */
public class SCDialogAreaSelection extends Dialog {

	public SCDialogAreaSelection(Context context, SCCountry country) {
		super(context);
	}

	public SCArea getSelection() {
		return null;
	}
}
