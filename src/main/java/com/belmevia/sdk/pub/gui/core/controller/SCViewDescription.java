/*
 * Maps view indices to pairs of ints and serializes them by hand. Entries arrive as int triples
 * through the varargs constructor or add(). The first int is the key, and the next two become the
 * pair; a later entry with the same key replaces the earlier one. writeObject stores a count
 * followed by one triple per entry, and readObject rebuilds a fresh TreeMap from that layout.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mask representing a collection of views
 * 
 */
public class SCViewDescription implements Serializable {

	/**
	 * Keyed by view index. TreeMap keeps the keys sorted, so toString lists them in ascending
	 * order. Pair is not serializable, so writeObject writes each entry as three ints.
	 */
	private transient Map<Integer, Pair<Integer, Integer>> _data = new TreeMap<Integer, Pair<Integer, Integer>>();

	public SCViewDescription(int[]... descriptions) {
		add(descriptions);
	}

	public void add(int[]... descriptions) {
		for(int i[] : descriptions) {
			// Arrays longer than three are accepted, and elements past the third are ignored.
			if(i.length < 3) {
				throw new IllegalArgumentException("Each description element must consist of 3 integers");
			}
			
			add(i[0], i[1], i[2]);
		}
	}
	
	public void add(int index, Pair<Integer, Integer> data) {
		_data.put(index, data);
	}

	/**
	 * Example: add(2, 5, 7) stores key 2 mapped to Pair(5, 7).
	 */
	public void add(int index, int id, int type) {
		add(index, new Pair<Integer, Integer>(id, type));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(_data.size());
		for (Map.Entry<Integer, Pair<Integer, Integer>> entry : _data.entrySet()) {
			out.writeInt(entry.getKey());
			out.writeInt(entry.getValue().first);
			out.writeInt(entry.getValue().second);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		// The transient field's initializer does not run during deserialization, so the map must
		// be created here before add() is called.
		_data = new TreeMap<Integer, Pair<Integer, Integer>>();
		// Java evaluates arguments left to right, so each triple is consumed as key, first,
		// second, matching writeObject's order.
		for (int count = in.readInt(); count > 0; count--) {
			add(in.readInt(), in.readInt(), in.readInt());
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ViewDescription [_data=");
		for (Map.Entry<Integer, Pair<Integer, Integer>> entry : _data.entrySet()) {
			// Only the pair's second value is printed, in hex: an entry 3 mapped to (5, 255)
			// prints "3->(ff); ".
			String hex = Integer.toHexString(entry.getValue().second);
			builder.append(entry.getKey()).append("->(").append(hex).append("); ");
		}
		builder.append("]");
		return builder.toString();
	}

	

}
