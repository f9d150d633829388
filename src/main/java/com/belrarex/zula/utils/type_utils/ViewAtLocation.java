/*
 * Immutable pair of a View and an int position; the no-argument constructor gives a null view at
 * position 0.
 */
package com.belrarex.zula.utils.type_utils;

import android.view.View;

public class ViewAtLocation {
    private final View view;
    private final int position;

    public ViewAtLocation(View view, int position) {
        this.view = view;
        this.position = position;
    }

    public ViewAtLocation() {
        view = null;
        position = 0;
    }

    public View getView() {
        return this.view;
    }

    public int getPosition() {
        return this.position;
    }

}
