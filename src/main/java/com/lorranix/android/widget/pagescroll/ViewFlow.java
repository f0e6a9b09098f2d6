/*
 * Keeps only the current adapter page as its single child. setSelection is the one path that
 * changes pages: it clamps the position, gets the page from the adapter, swaps the child and tells
 * the indicator. It is called by setAdapter, by the data observer and by a finished swipe.
 * onInterceptTouchEvent records where a touch starts and takes it over after a sideways move. On
 * release, onTouchEvent decides whether the move was long enough to turn the page.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Shows one adapter view (a page) at a time, filling itself; a horizontal swipe moves to the
 * next or previous page, and the flow indicator follows.
 */
public class ViewFlow extends AdapterView<Adapter> {
	private Adapter adapter;
	private int current;
	private View currentView;
	private CircleFlowIndicator indicator;
	private float downX;
	private final int touchSlop;
	/**
	 * Re-runs setSelection on the current index, so a changed data set is fetched again and
	 * clamped again, for example when pages were removed.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			setSelection(current);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter a) {
		setAdapter(a, 0);
	}

	public void setAdapter(Adapter a, int initialPosition) {
		// The old adapter is unregistered first so its changes no longer reach this view.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = a;
		adapter.registerDataSetObserver(observer);
		setSelection(initialPosition);
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		// Pushes the current state at once, so the dots are right even when the indicator is set
		// after the adapter; before any adapter it shows no dots.
		indicator.onSwitched(current, adapter != null ? adapter.getCount() : 0);
	}

	@Override
	public View getSelectedView() {
		return currentView;
	}

	@Override
	public int getSelectedItemPosition() {
		return current;
	}

	/**
	 * Shows that page (kept within the pages there are).
	 */
	@Override
	public void setSelection(int position) {
		int count = adapter != null ? adapter.getCount() : 0;
		// Clamp: with 3 pages, 5 becomes 2 and -1 becomes 0. With no pages, min gives -1 and max
		// gives 0.
		current = Math.max(0, Math.min(position, count - 1));
		// The shown page is passed as convertView. If the adapter returns that same view refilled,
		// the child is kept and only the indicator and layout update.
		View page = count > 0 ? adapter.getView(current, currentView, this) : null;
		if (page != currentView) {
			removeAllViewsInLayout();
			if (page != null) {
				// The page always fills the whole view; the layout request is left to the
				// requestLayout call below.
				addViewInLayout(page, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
			currentView = page;
		}
		if (indicator != null) {
			indicator.onSwitched(current, count);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (currentView != null) {
			// The page is measured exactly to this view's own size, so it always fills it.
			currentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (currentView != null) {
			// The coordinates are relative to this view, so the page goes at 0,0 with the view's
			// width and height.
			currentView.layout(0, 0, right - left, bottom - top);
		}
	}

	/**
	 * Takes over a touch once it moves sideways, so the page's own buttons still get taps.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		// Returning true only on a move past the touch slop sends the rest of the gesture to
		// onTouchEvent; taps and small moves stay with the page.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// A page turns only when the release is more than a quarter of the width from the down
			// point. On a 480 px view, a 150 px left swipe goes forward and 100 px does nothing.
			// setSelection clamps, so a swipe past the last page stays there.
			if (Math.abs(dx) > getWidth() / 4) {
				setSelection(current + (dx < 0 ? 1 : -1));
			}
		}
		// Claims every event so the move and up events keep coming. After an intercept no down
		// event arrives here, and downX keeps the value set in onInterceptTouchEvent.
		return true;
	}
}
