/*
 * Shows a single-button AlertDialog with a title and message. The shorter overloads fill in the
 * "Ok" label, no handler and no listener. When a Handler is given, the dialog is shown through it
 * instead of on the calling thread.
 */
package com.belmevia.sdk.pub.gui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class SCMessageBox {
	public static void show(Context ctx, String title, String message){
		show(ctx, title, message, "Ok");
		
	}
	
	public static void show(Context ctx, String title, String message, String ok){
		show(ctx, null, title, message, ok, null);
	}

	public static void show(Context ctx, Handler handler, String title, String message, String ok, DialogInterface.OnClickListener onClickListener){
		final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(message);
		// Without a listener the positive button just dismisses the dialog. This applies to the two- and
		// three-argument overloads, which always pass null.
		if(onClickListener != null)
			dialog.setPositiveButton(ok, onClickListener);
		else
			dialog.setPositiveButton(ok, null);
		
		// Posting to the handler shows the dialog on that handler's thread; the builder is final
		// so the Runnable can capture it.
		if(handler != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		}
		else{
			dialog.show();
		}
	}
	
	/**
	 * Uses the fixed title "Error" and the default "Ok" button.
	 */
	public static void showError(Context ctx, String message){
		show(ctx, "Error", message);
	}
}
