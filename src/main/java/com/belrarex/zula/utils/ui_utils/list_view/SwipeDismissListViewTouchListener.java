package com.belrarex.zula.utils.ui_utils.list_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it. The row (or its sliding sub-view) follows
 * the finger and fades towards minAlpha; released past half its width, or flung sideways, it slides
 * out and the callbacks' dismiss gets its position; otherwise it slides back. Rows whose position
 * canDismiss refuses do not move. While the list scrolls, swiping is paused.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * reverseSortedPositions holds the dismissed positions, highest first.
		 */
		void dismiss(ListView listView, int[] reverseSortedPositions);
	}

	private static final long ANIMATION_MS = 200;

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int touchSlop;
	private final int minFlingVelocity;
	private float minAlpha = 0f;
	private int slidingSubViewId = 0;
	private boolean paused = false;

	private View slidingView;
	private int downPosition = ListView.INVALID_POSITION;
	private float downX, downY;
	private boolean swiping = false;
	private VelocityTracker velocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
	}

	/**
	 * The alpha of a row swiped all the way out.
	 */
	public SwipeDismissListViewTouchListener setMinAlpha(float minAlpha) {
		this.minAlpha = minAlpha;
		return this;
	}

	/**
	 * Slides this sub-view of the row instead of the whole row (0: the whole row).
	 */
	public SwipeDismissListViewTouchListener setSlidingSubViewId(int slidingSubViewId) {
		this.slidingSubViewId = slidingSubViewId;
		return this;
	}

	/**
	 * To be set as the list's scroll listener: no swipe starts while the list is scrolled by touch.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (paused) return false;
				downX = event.getRawX();
				downY = event.getRawY();
				int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
				if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
					View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
					View subView = slidingSubViewId != 0 ? row.findViewById(slidingSubViewId) : null;
					slidingView = subView != null ? subView : row;
					downPosition = position;
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				return false;
			}

			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null) return false;
				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - downX;
				if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// The list must not take this gesture as a click or a scroll.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					slidingView.setTranslationX(deltaX);
					slidingView.setAlpha(alphaFor(deltaX));
					return true;
				}
				return false;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker == null) return false;
				boolean wasSwiping = swiping;
				float deltaX = event.getRawX() - downX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && swiping
						&& (Math.abs(deltaX) > listView.getWidth() / 2
						|| (Math.abs(velocityX) > minFlingVelocity && velocityX * deltaX > 0));
				if (swiping) {
					if (dismiss)
						slideOut(slidingView, downPosition, deltaX > 0);
					else
						slidingView.animate().translationX(0).alpha(1).setDuration(ANIMATION_MS).setListener(null);
				}
				velocityTracker.recycle();
				velocityTracker = null;
				slidingView = null;
				downPosition = ListView.INVALID_POSITION;
				swiping = false;
				return wasSwiping;
			}
		}
		return false;
	}

	private float alphaFor(float deltaX) {
		float gone = Math.min(1f, Math.abs(deltaX) / Math.max(1, listView.getWidth()));
		return 1f - gone * (1f - minAlpha);
	}

	/**
	 * Slides the view off the list, then reports the position and puts the view back in place for
	 * the row it will show after the list refreshes.
	 */
	private void slideOut(final View view, final int position, boolean toTheRight) {
		view.animate().translationX(toTheRight ? listView.getWidth() : -listView.getWidth()).alpha(minAlpha)
				.setDuration(ANIMATION_MS).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.animate().setListener(null);
						callbacks.dismiss(listView, new int[]{ position });
						view.setTranslationX(0);
						view.setAlpha(1);
					}
				});
	}
}
