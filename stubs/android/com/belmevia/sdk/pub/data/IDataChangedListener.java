/* Stand-in for the VoIP SDK's IDataChangedListener, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.data;

public interface IDataChangedListener<T> {

	void onDataChanged(T data);
}
