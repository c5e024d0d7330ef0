/*
 * WebView that acts as a nested-scrolling child so that a scrolling parent can take part in its
 * vertical drags. Every NestedScrollingChild method delegates to a NestedScrollingChildHelper made
 * in each constructor. onTouchEvent offers each drag to the parent before the WebView scrolls,
 * then passes on what the WebView could not use. It also tracks how far parent scrolling moved
 * this view in the window, so that touch positions stay consistent.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Provides scrolling of Webview to its parent
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private int lastY;
	/**
	 * Reused output arrays for the helper; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total window shift of this view during the current gesture, reset at ACTION_DOWN.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;

	public NestedScrollWebView(Context context) {
		super(context);
		initNestedScroll();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNestedScroll();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScroll();
	}

	private void initNestedScroll() {
		// The helper must exist before setNestedScrollingEnabled, because that call delegates to
		// it.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;

		// This copy is shifted by each parent move and passed to the WebView on ACTION_MOVE; it is
		// recycled before returning.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		// Read before the offset below, so deltas are measured in raw view coordinates.
		int eventY = (int) ev.getY();
		ev.offsetLocation(0, nestedOffsetY);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = eventY;
			startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			returnValue = super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, which scrolls the content down.
			int deltaY = lastY - eventY;
			// NestedPreScroll
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				// The parent used part of the drag, so only the rest is left for the WebView.
				deltaY -= scrollConsumed[1];
				event.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			int oldY = getScrollY();
			// Subtracting the window shift keeps the next delta from counting the view's own
			// movement as finger movement.
			lastY = eventY - scrollOffset[1];
			// Estimates the WebView's own share, clamped only at the top. For example, with oldY
			// 10 and deltaY -25, newScrollY is 0, dyConsumed is -10, and the other -15 goes to the
			// parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			// NestedScroll
			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
				lastY -= scrollOffset[1];
				event.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			returnValue = super.onTouchEvent(event);
			break;
		// A second pointer, a lift or a cancel ends the nested scroll.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopNestedScroll();
			returnValue = super.onTouchEvent(ev);
			break;
		}
		event.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
