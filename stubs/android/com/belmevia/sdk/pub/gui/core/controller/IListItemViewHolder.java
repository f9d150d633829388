/* Stand-in for the VoIP SDK's IListItemViewHolder, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.core.controller;

public interface IListItemViewHolder {
}
