/*
 * A ListView that logs each overscroll request, reports touch-driven scroll deltas to a listener,
 * and caps vertical overscroll at maxOverscrollMm converted from millimetres to pixels. The
 * listener is never null: the field starts as a do-nothing default, and setOverScrollListener
 * substitutes that default for null.
 */
package com.belrarex.zula.utils.ui_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class ListViewWithOverScroll extends ListView {

    public interface OnOverScrollListener {
        // Called on touch-driven overscroll with the scroll deltas in pixels.
        // The return value is currently ignored.
        boolean onOverScroll(int deltaX, int deltaY);
    }

    OnOverScrollListener overScrollListener = new DefaultOverScrollListener();
    /**
     * Defaults to 0, which allows no vertical overscroll until a value is set.
     */
    private int maxOverscrollMm;

    public void setMaxOverscrollMm(int maxOverscrollMm) {
        this.maxOverscrollMm = maxOverscrollMm;
    }

    public int getMaxOverscrollMm() {
        return maxOverscrollMm;
    }

    private final static String OVERSCROLL_LOG_TAG = "OverScrollListener";

    public ListViewWithOverScroll(Context context) {
        super(context);
    }

    public ListViewWithOverScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewWithOverScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Logs every call at debug level with all its arguments.
        Log.d(OVERSCROLL_LOG_TAG, String.format("delta=(%d,%d) scroll=(%d,%d) scrollRange=(%d, %d) maxScroll=(%d, %d) isTouchEvent = %s", deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent ? "yes" : "no"));

        // Calls not caused by touch, such as flings, are not reported.
        if (isTouchEvent) {
            // Handle extra deltas
            this.overScrollListener.onOverScroll(deltaX, deltaY);
        }
        // Replaces whatever vertical limit the framework passed, so only maxOverscrollMm sets how
        // far the list may pull past its edge; the horizontal limit is passed through unchanged.
        maxOverScrollY = (int) SizesUtils.toPixels(getContext(), SizesUtils.Unit.MM, this.maxOverscrollMm);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOverScrollListener(OnOverScrollListener overScrollListener) {
        this.overScrollListener = (overScrollListener != null) ? overScrollListener : new DefaultOverScrollListener();
    }

    // Default over scroll listener - does nothing
    private static class DefaultOverScrollListener implements OnOverScrollListener {
        @Override
        public boolean onOverScroll(int deltaX, int deltaY) {
            // Do nothing
            return false;
        }
    }
}
