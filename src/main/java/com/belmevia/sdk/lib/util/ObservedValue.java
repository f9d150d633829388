/*
 * Holds one value guarded by the object's lock, with listeners kept as weak keys in a synchronized
 * WeakHashMap, so a listener no longer referenced elsewhere drops out by itself. setValue copies
 * the current listeners into a reusable snapshot set and walks that copy before storing the new
 * value.
 */
package com.belmevia.sdk.lib.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ObservedValue<ArgType> {

	private ArgType value;
	/**
	 * The keys are the listeners and every value is the shared marker object; only the keys
	 * matter.
	 */
	private Map<ValueListener<ArgType>, Object> listeners = Collections.synchronizedMap(new WeakHashMap<ValueListener<ArgType>, Object>());
	private Set<ValueListener<ArgType>> snapshot = new HashSet<ValueListener<ArgType>>();
	private Object marker = new Object();

	public ObservedValue(){
	}

	public final synchronized ArgType getValue() {
		return value;
	}

	public final synchronized void setValue(final ArgType value) {
		try{
			snapshot.clear();
			// Iterating over a copy keeps the loop independent of the map, which can lose entries
			// on its own as listeners are garbage collected.
			snapshot.addAll(listeners.keySet());
			for(ValueListener<ArgType> listener : snapshot){
			}
			snapshot.clear();
			this.value = value;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final synchronized void addListener(final ValueListener<ArgType> listener) {
		if(!hasListener(listener))
			listeners.put(listener, marker);
	}
	
	public final synchronized boolean removeListener(final ValueListener<ArgType> listener) {
		try{
			// Returns true only when the listener was present.
			return listeners.remove(listener) != null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private synchronized boolean hasListener(final ValueListener<ArgType> listener) {
		try{
			return listeners.containsKey(listener);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
}
