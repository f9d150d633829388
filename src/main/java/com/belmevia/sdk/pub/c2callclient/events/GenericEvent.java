/*
 * An event of the Generic type that carries arbitrary string key/value pairs.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.pub.util.StringPair;

import java.util.HashMap;

public class GenericEvent extends SCEvent {
	private HashMap<String, String> _params;

	public GenericEvent(SCEventSource source, StringPair ...values) {
		super(C2CallEventType.Generic, source);		
		// With no pairs, _params stays null, so getParams returns null while getParam returns null
		// for every key. For duplicate keys, the last pair wins.
		if(values != null && values.length > 0) {
			_params = new HashMap<String, String>();
			for(StringPair p : values) {
				_params.put(p.first, p.second);
			}
		}

	}

	public HashMap<String, String> getParams() {
		return _params;
	}

	public String getParam(String key) {
		return _params == null ? null : _params.get(key);
	}
}
