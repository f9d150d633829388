/*
 * Provides a null check over any number of objects and a class-membership test for a single
 * object.
 */
package com.belmevia.sdk.lib.util;

public final class ObjectUtil {
	
	public static boolean isInstanceOf(final Class cls, final Object... objects) {
		boolean ret = false;
		// Gives false unless exactly one object is passed and cls is non-null; for example, two
		// objects give false, and a null object gives false from isInstance.
		if(objects.length == 1 && !ObjectUtil.anyNull(cls)) {
			ret = cls.isInstance(objects[0]);
		}
		return ret;
	}
	
	public static boolean anyNull(final Object... objects) {
		boolean ret = false;
		for(final Object obj: objects) {
			if(obj == null) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}

}
