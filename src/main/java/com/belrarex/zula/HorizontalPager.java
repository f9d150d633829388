package com.belrarex.zula;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Lays its children side by side, one screen wide each, and pages between them: a horizontal
 * drag moves the pages, and on release they snap to the nearest page (or to the next one in the
 * direction of a fling). Vertical drags are left to the children, so lists inside pages still
 * scroll. Listeners hear every scroll position and the page where each snap ends.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScrollListener {
		void onScroll(int scrollX);

		void onViewScrollFinished(int currentPage);
	}

	private static final int SNAP_DURATION_MS = 300;

	private final ArrayList<OnScrollListener> listeners = new ArrayList<>();
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private int currentPage = 0;
	private float downX, downY, lastX;
	private boolean dragging = false;

	private final Runnable snapStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				for (OnScrollListener listener : listeners)
					listener.onViewScrollFinished(currentPage);
			}
		}
	};

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		listeners.add(listener);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Scrolls to the page (kept within the pages there are); the listeners hear the end even when
	 * the pager is already there.
	 */
	public void snapToPage(int page) {
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = currentPage * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, dx == 0 ? 0 : SNAP_DURATION_MS);
		removeCallbacks(snapStep);
		postOnAnimation(snapStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A new width moves the current page back into view (not while a finger moves the pages).
		if (scroller.isFinished() && !dragging)
			scrollTo(currentPage * width, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollListener listener : listeners)
			listener.onScroll(l);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				// A touch during a snap catches the pages where they are.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
					dragging = true;
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(snapStep);
				scroller.forceFinished(true);
				downX = lastX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				dragging = true;
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				int target = (int) (getScrollX() + lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
				lastX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int width = Math.max(1, getWidth());
				int page;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && velocity > minFlingVelocity)
					page = getScrollX() / width;
				else if (ev.getActionMasked() == MotionEvent.ACTION_UP && velocity < -minFlingVelocity)
					page = getScrollX() / width + 1;
				else
					page = (getScrollX() + width / 2) / width;
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				snapToPage(page);
				break;
		}
		return true;
	}
}
