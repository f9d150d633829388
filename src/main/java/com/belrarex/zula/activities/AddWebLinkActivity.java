/*
 * Collects a name and a web link from a form, checks both, and passes them back through the static
 * fields mWebName and mWebLink while returning RESULT_OK. On creation, if the clipboard holds text
 * that StrUtils accepts as a web link, that text is prefilled into the link field so the user only
 * has to add a name.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrarex.zula.R;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

public class AddWebLinkActivity extends Activity {
    /**
     * The result travels in these static fields rather than in an Intent, so they keep the last
     * applied values across instances until the next successful apply.
     */
    public static String mWebName, mWebLink;
    
	private void showAlert(String txt) {
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}
	/**
	 * The name is checked before the link, so an empty name is reported even when the link is also
	 * bad. A null from tryToFixWebLink counts as a rejected link. On either error the screen stays
	 * open and nothing is stored.
	 */
	private void handleApply() {
		EditText e = (EditText) findViewById(R.id.txtWebName);
		String webName = e.getText().toString();
		if (webName.length() == 0) {
			showAlert(getString(R.string.please_enter_any_name));
			return;
		}
		e = (EditText) findViewById(R.id.txtWebLink);
		String webLink = StrUtils.tryToFixWebLink(e.getText().toString());
		if (webLink == null) {
			showAlert(getString(R.string.please_enter_web_link));
			return;
		}
		mWebName = webName;
		mWebLink = webLink;
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_enter_web_link);

		View b = findViewById(R.id.btnApply);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleApply();
			}
		});

		b = findViewById(R.id.btnBack);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		CharSequence clipText = ClipboardUtils.getCopiedText(this);
		if (clipText != null) {
			String str = clipText.toString();
			if (StrUtils.isValidWebLink(str)) {
				EditText e = (EditText) findViewById(R.id.txtWebLink);
				e.setText(str);
			}
		}
	}
}
