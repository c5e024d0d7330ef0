/*
 * A LinearLayout that reads an android:duration attribute (default 300) and loads the fade
 * animation resource when constructed. It also holds a listener that sets the panel GONE when an
 * animation it is attached to ends. SavedState carries one int through a Parcel after the base
 * view state.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * An extension of {@link LinearLayout} with a fade animation and a listener
 * that hides the panel once an animation ends.
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	/**
	 * GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is not set.
		duration = typedArray.getInt(R.styleable.SlidingPanel_android_duration, 300);
		typedArray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState {
		int value;

		/**
		 * Reads the base state first, then the int, matching writeToParcel's order; the two must
		 * change together.
		 */
		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Parcelable types need this static creator to be rebuilt from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
