/*
 * Whatever broadcast reaches this receiver, it ignores the intent and only calls
 * OldBootProcedures.removeOldGcmId with the context.
 */
package com.belrarex.zula;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrarex.zula.boot.old_procedures.OldBootProcedures;

public class OnPackageChange extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		OldBootProcedures.removeOldGcmId(context);
		}
	}
