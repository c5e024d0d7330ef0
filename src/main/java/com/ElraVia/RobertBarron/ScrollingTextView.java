package com.ElraVia.RobertBarron;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An extension of {@link android.widget.TextView} that always reports itself as focused,
 * so that its marquee keeps running.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int styleAttr) {
		super(context, attrs, styleAttr);
	}

	/**
	 * Force this TextView to have focus at all times.
	 */
	@Override
	public boolean isFocused() {
		// Reporting focus regardless of the real state keeps the marquee running even when another
		// view holds focus.
		return true;
	}

	/**
	 * Only focus gains are passed on; focus losses are ignored.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Dropping losses keeps the superclass from reacting as if focus had gone.
		if(gainFocus) {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Only window focus gains are passed on; losses are ignored.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
