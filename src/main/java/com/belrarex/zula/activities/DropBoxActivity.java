package com.belrarex.zula.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrarex.zula.R;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

/**
 * Takes a Dropbox shared link (pasted, or prefilled from the clipboard) and hands back a link
 * that downloads the file itself, with the file's name.
 */
public class DropBoxActivity extends Activity {
	/**
	 * The result is handed back through these static fields, as AddWebLinkActivity does; they are
	 * written just before RESULT_OK. No thumbnail is known for a pasted link, so mDropboxThumb is
	 * null.
	 */
	public static String mDropboxLink, mDropboxName;
	public static Drawable mDropboxThumb;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_enter_web_link);

		findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleApply();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		CharSequence clipText = ClipboardUtils.getCopiedText(this);
		if (clipText != null && isDropboxLink(StrUtils.tryToFixWebLink(clipText.toString())))
			((EditText) findViewById(R.id.txtWebLink)).setText(clipText);
	}

	private static boolean isDropboxLink(String link) {
		return link != null && Uri.parse(link).getHost().toLowerCase().endsWith("dropbox.com");
	}

	/**
	 * A shared link with dl=0 opens Dropbox's preview page; dl=1 downloads the file. Without a
	 * name, the file name in the link is used.
	 */
	private void handleApply() {
		String link = StrUtils.tryToFixWebLink(((EditText) findViewById(R.id.txtWebLink)).getText().toString());
		if (!isDropboxLink(link)) {
			SimpleDialogue.show(this, getString(R.string.app_name), getString(R.string.please_enter_web_link));
			return;
		}
		String name = ((EditText) findViewById(R.id.txtWebName)).getText().toString();
		mDropboxName = name.length() > 0 ? name : Uri.parse(link).getLastPathSegment();
		mDropboxLink = link.replace("dl=0", "dl=1");
		mDropboxThumb = null;
		setResult(RESULT_OK);
		finish();
	}
}
