/*
 * Requests sound actions by broadcasting a PLAY_SOUND intent whose SoundType extra names the
 * action, such as "StopSound" or "StopRinging".
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.content.Intent;

public class Sounds {
	public static void sendSoundRequest(Context ctx, String message) {
		Intent i = new Intent("com.belrarex.zula.PLAY_SOUND");
		i.putExtra("SoundType", message);
		ctx.sendBroadcast(i);
	}

	public static void stopSound(Context ctx) {
		sendSoundRequest(ctx, "StopSound");
	}

	public static void stopRinging(Context ctx) {
		sendSoundRequest(ctx, "StopRinging");
	}
}
