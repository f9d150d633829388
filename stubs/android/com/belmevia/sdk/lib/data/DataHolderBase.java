/* Stand-in for the VoIP SDK's DataHolderBase, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.data;

import com.belmevia.sdk.pub.data.IDataChangedListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds one value and tells the registered listeners whenever it is set.
 */
public class DataHolderBase<T> {
	private final Set<IDataChangedListener<T>> listeners = new CopyOnWriteArraySet<IDataChangedListener<T>>();
	private T data;

	public void addDataChangedListener(IDataChangedListener<T> listener) {
		addDataChangedListener(listener, false);
	}

	/**
	 * With notifyNow the listener is told the current value at once, if there is one.
	 */
	public void addDataChangedListener(IDataChangedListener<T> listener, boolean notifyNow) {
		listeners.add(listener);
		final T current = data;
		if (notifyNow && current != null) {
			listener.onDataChanged(current);
		}
	}

	public void removeDataChangedListener(IDataChangedListener<T> listener) {
		listeners.remove(listener);
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
		for (IDataChangedListener<T> listener : listeners) {
			listener.onDataChanged(data);
		}
	}
}
