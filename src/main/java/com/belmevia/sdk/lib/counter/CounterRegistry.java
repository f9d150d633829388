/*
 * Singleton Observable that maps class names to counts. Each accepted putCount also writes the
 * same pair into CodeMap and notifies observers with a CounterChange holding the key and the
 * value.
 */
package com.belmevia.sdk.lib.counter;

import com.belmevia.sdk.lib.mediacache.CodeMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public final class CounterRegistry extends Observable {

	private static final CounterRegistry instance = new CounterRegistry();
	
	private final Map<String, Integer> 	counts 	= new HashMap<String, Integer>();
	
	public static final CounterRegistry getInstance(){return instance;}
	
	private CounterRegistry(){}
	
	/**
	 * Returns false and changes nothing when either argument is null. setChanged must come before
	 * notifyObservers, or Observable skips the observers.
	 */
	public boolean putCount(String classname, Integer count){
		boolean result = false;
		
		if(classname != null && count != null){
			counts.put(classname, count);
			CodeMap.getInstance().put(classname, count);
			setChanged();
			notifyObservers(new CounterChange(classname, count));
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Payload passed to observers; the value is unboxed from the Integer that was stored.
	 */
	public static final class CounterChange {
		public String			key;
		public int				value;
		
		public CounterChange(String key, int value){
			this.key	= key;
			this.value	= value;
		}
	}
}
