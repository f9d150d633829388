/*
 * Wraps the system Vibrator so that every call does nothing when the device cannot vibrate. The
 * shared instance keeps the Vibrator obtained through the first Context passed to getInstance.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager {

	private static VibrationManager instance;
	
	private Vibrator vibrator;
	
	public VibrationManager(Context context) {
		if (vibrator == null){
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		// Clearing the field makes every later vibratorAvailable check fail at the null test.
		if (!vibratorAvailable()) {
			vibrator = null;
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance; contexts passed on later
	 * calls are ignored.
	 */
	public synchronized static VibrationManager getInstance(Context context) {
		if (instance == null) {
			instance = new VibrationManager(context);
		}
		
		return instance;
	}
	
	public VibrationManager cancel() {
		if (vibratorAvailable()) {
			vibrator.cancel();
		}
		return this;
	}
	
	public VibrationManager vibrate(int milliseconds) {
		if (vibratorAvailable()) {
			vibrator.vibrate(milliseconds);
		}
		return this;
	}
	
	public VibrationManager vibrate(long[] pattern, int repeat) {
		if (vibratorAvailable()) {
			vibrator.vibrate(pattern, repeat);
		}
		return this;
	}
	
	private boolean vibratorAvailable() {
		boolean ok = true;
		try {
			ok = vibrator != null && vibrator.hasVibrator();
		} catch (NoSuchMethodError e) {
			// hasVibrator() is missing on older platforms; assume a present service can vibrate
			ok = vibrator != null;
		}
		return ok;
	}
}
