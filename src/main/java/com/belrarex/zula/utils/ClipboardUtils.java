/*
 * Copies text to and reads text from the system clipboard through the legacy text
 * ClipboardManager, which is fetched from the context on each call.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtils {

    public static void copyText(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setText(text);
    }

    public static CharSequence getCopiedText(Context context) {
        CharSequence copiedText;
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            copiedText = clipboard.getText();
        } catch (NullPointerException e) {
            // A NullPointerException from the clipboard read becomes a null result, so callers
            // must handle null as well as empty text.
            copiedText = null;
        }
        return copiedText;
    }
}
