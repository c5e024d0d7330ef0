/*
 * Tints an ImageView's image with a color filter taken from a ColorStateList for the view's
 * current drawable state. The list comes either from the tint attribute at construction or from
 * setTintedImage at run time. The attribute is read as a color resource through
 * AppCompatResources, or as an inline color list. drawableStateChanged reapplies the filter
 * whenever the state changes and the list is stateful, so pressed or selected colors follow the
 * view.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An extension of {@link ImageView} that tints its image with a {@link ColorStateList},
 * following the drawable state.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	// SRC_IN keeps the image's alpha and replaces its color with the tint color.
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	// No attributes here, so there is no tint until setTintedImage supplies one.
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTint(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if(tintList != null) {
			// A state with no matching color yields 0, fully transparent, which under SRC_IN hides
			// the image.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTint(Context context, AttributeSet attrs, int defThemeAttrResId) {
		try {
			if(context != null) {
				final TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defThemeAttrResId, 0);
				// A nonzero resource id is resolved through AppCompatResources; otherwise the
				// attribute is read directly as a color list.
				final int vectorDrawableId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
				if(vectorDrawableId != 0) {
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, vectorDrawableId);
				}
				else {
					tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
				}
				tintTypedArray.recycle();
				applyTint();
			}
		}
		catch(Resources.NotFoundException ignored) {
			// A missing resource leaves the view without a new tint
		}
	}

	/**
	 * Quickly tints an ImageView.
	 *
	 * @param target to be tinted
	 * @param resId to set source as
	 * @param colors to tint with
	 */
	public static void setTintedImage(TintableImageView target, int resId, ColorStateList colors) {
		if(target == null) {
			throw new IllegalArgumentException("target tintableImageView is null");
		}
		// A resId of 0 clears the image instead of loading a resource.
		if(resId != 0) {
			target.setImageResource(resId);
		}
		else {
			target.setImageDrawable(null);
		}
		final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
		target.tintList = colors;
		target.tintMode = mode;
		// A null list removes any earlier filter instead of tinting.
		if(colors != null) {
			target.setColorFilter(colors.getColorForState(target.getDrawableState(), 0), mode);
			target.invalidate();
		}
		else {
			target.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateless list has one color, which was already applied.
		if(tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
