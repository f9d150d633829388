/*
 * Copies an invitation link to the clipboard when run, then shows a confirmation dialogue in the
 * same context.
 */
package com.belrarex.zula.utils.social_nets;

import android.content.Context;

import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

public class ClipboardShareRunnable implements Runnable {

    private final Context context;
    private final String linkToShare;

    public ClipboardShareRunnable(Context context, String linkToShare) {
        this.context = context;
        this.linkToShare = linkToShare;
    }

    @Override
    public void run() {
        // Copying happens first, so the dialogue appears only after the copy call returns.
        ClipboardUtils.copyText(context, linkToShare);
        SimpleDialogue.show(context, "Done", "Zula invitation URL copied", true, null);
    }
}
