/*
 * Dialog click listener that ignores every click, for places that require one.
 */
package com.belrarex.zula.utils.dummies;

import android.content.DialogInterface;

public class DummyDialogueOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
