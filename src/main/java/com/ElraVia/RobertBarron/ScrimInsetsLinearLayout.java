/*
 * Extends LinearLayout to store the system window insets from fitSystemWindows and paint the
 * insetForeground drawable over them once children are drawn. Nothing extra is drawn until both
 * insets and a drawable exist; then four strips cover the top, bottom, left and right insets.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that keeps the current system window insets and, optionally,
 * draws a Drawable over the inset areas.
 */

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrim;
	private Rect insets;
	private Rect bounds = new Rect();

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the same ScrimInsetsFrameLayout styleable as the frame layout, and drawing stays
		// off until fitSystemWindows enables it.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes != null) {
			scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			attributes.recycle();
			setWillNotDraw(true);
		}
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Top and bottom strips run the full width; side strips sit between them. Example: 720 by
		// 1280 with top 48 and right 96 gives a right strip 624,48,720,1280.
		if (insets != null && scrim != null) {
			int count = canvas.save();
			// The scroll translation pins the strips to the view's edges as content scrolls;
			// restoreToCount removes it.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			bounds.set(0, 0, width, insets.top);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Bottom
			bounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Left.
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Right
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			canvas.restoreToCount(count);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect systemWindowInsets) {
		// A copy is kept, and returning true consumes the insets so children do not receive them.
		insets = new Rect(systemWindowInsets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// The callback lets the drawable invalidate this view while attached and is removed on
			// detach.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public interface InsetsCallback {

	}
}
