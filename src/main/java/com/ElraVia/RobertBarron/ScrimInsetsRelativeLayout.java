/*
 * Draws a scrim drawable over the edge bands that system window insets mark, on top of the normal
 * RelativeLayout content. fitSystemWindows stores a copy of the insets, turns drawing on only when
 * a scrim drawable exists, and posts a redraw. draw then paints the same drawable into four bands:
 * top, bottom, left and right. The side bands span only the height between the top and bottom
 * bands, so the corners are painted once. The drawable comes from the insetForeground attribute
 * and is registered as a drawable callback only while the view is attached.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An extension of {@link android.widget.RelativeLayout} that overlays a scrim when it receives a
 * set of insets.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	// Scrim from the insetForeground attribute; while null, draw paints no bands.
	private Drawable scrimDrawable;
	// Last insets seen by fitSystemWindows; null until the first dispatch, and draw skips the
	// scrim while null.
	private Rect insets;
	private InsetsCallback insetsCallback;
	// Reused for every band so draw allocates nothing per frame.
	private Rect tempBounds = new Rect();

	public interface InsetsCallback {}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray != null) {
			scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			typedArray.recycle();
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null) {
			if (scrimDrawable != null) {
				final int sc = canvas.save();
				// Offsetting by the scroll position keeps the bands on the visible edges instead
				// of moving with scrolled content.
				canvas.translate(getScrollX(), getScrollY());

				tempBounds.set(0, 0, width, insets.top);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);

				tempBounds.set(0, height - insets.bottom, width, height);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);

				// Side bands run from insets.top to height - insets.bottom; with height 1000, top
				// 50 and bottom 100 the left band covers y 50 to 900, meeting the top and bottom
				// bands without overlap.
				tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);

				tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrimDrawable.setBounds(tempBounds);
				scrimDrawable.draw(canvas);

				canvas.restoreToCount(sc);
			}
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the passed Rect cannot alter the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so they are not passed on to children.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable ask this view to redraw; cleared on detach so a detached view is
			// no longer referenced.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
