/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads its XML
 * attributes once into final fields. onMeasure may first cap the available size to a fraction of a
 * chosen ancestor's size, then swaps in exact specs derived from the drawable's intrinsic size.
 * With no drawable or no ratio flag, the incoming specs pass through unchanged.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean ratioByWidth;
	private final boolean ratioByHeight;

	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		// Load attributes
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

		// ratioBy holds bit flags: 1 fits by width, 2 by height, 3 both.
		this.ratioByWidth = ( a.getInt( R.styleable.AspectRatioImageView_ratioBy, 0 ) & 0x01 ) == 1;
		this.ratioByHeight = ( a.getInt( R.styleable.AspectRatioImageView_ratioBy, 0 ) & 0x02 ) == 2;

		// -1 means no ancestor cap; onMeasure checks for exactly this value.
		this.ratioParentId = a.getResourceId( R.styleable.AspectRatioImageView_ratioParent, -1 );

		// Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
		// differs from 1.0.
		this.widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		this.heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );

		a.recycle();
	}

	@Override
	protected void onMeasure( int w, int h )
	{
		int mw = MeasureSpec.getMode( w );
		int mh = MeasureSpec.getMode( h );
		int sw = MeasureSpec.getSize( w );
		int sh = MeasureSpec.getSize( h );

		int paddingWidth = getPaddingLeft() +getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double widthSize = MeasureSpec.getSize( w ) - paddingWidth;
		double heightSize = MeasureSpec.getSize( h ) - paddingHeight;

		if( this.ratioParentId != -1 && ( this.widthRatio != 1.0 || this.heightRatio != 1.0 ) )
		{
			View parent = ( View ) getParent();
			// Walks up the ancestors until one has the given id; if none matches, the sizes stay
			// uncapped.
			while( parent != null )
			{
				if( parent.getId() == this.ratioParentId )
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if( params != null )
					{
						double maxWidth = -1;
						double maxHeight = -1;
						// A fixed layout width wins; for match_parent or wrap_content
						// (non-positive values) the ancestor's last measured width is used. E.g.
						// width 400, ratio 0.5, padding 20 gives a cap of 180.
						if( params.width > 0 )
						{
							maxWidth = params.width * this.widthRatio - paddingWidth;
						}
						else
						{
							maxWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;
						}

						if( params.height > 0 )
						{
							maxHeight = params.height * this.heightRatio - paddingHeight;
						}
						else
						{
							maxHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
						}

						// A cap applies only when both values are positive, so a zero or negative
						// size is left untouched.
						heightSize = heightSize > 0 && maxHeight > 0 && heightSize > maxHeight ? maxHeight : heightSize;
						widthSize = widthSize > 0 && maxWidth > 0 && widthSize > maxWidth ? maxWidth : widthSize;
					}

					break;
				}

				parent = ( View ) parent.getParent();
			}
		}

		Drawable d = getDrawable();
		if( d != null )
		{
			if( this.ratioByWidth && this.ratioByHeight )
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size, which report -1 (e.g. plain colors), fall
				// back to normal measuring.
				if( intrinsicWidth <= 0 || intrinsicHeight <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}

				// Scale that fits the drawable inside both limits. E.g. limits of 300x300 with a
				// 200x100 drawable give min(1.5, 3) = 1.5, so 300x150 before padding.
				double ratio = Math.min( Math.abs( widthSize / intrinsicWidth ), Math.abs( heightSize / intrinsicHeight ) );

				// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
				// back because the sizes above exclude it.
				w = MeasureSpec.makeMeasureSpec( ( int )( intrinsicWidth * ratio + 0.5 ) + paddingWidth, MeasureSpec.EXACTLY );
				h = MeasureSpec.makeMeasureSpec( ( int )( intrinsicHeight * ratio + 0.5 ) + paddingHeight, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else if( this.ratioByWidth )
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if( intrinsicWidth <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}

				// Keeps the incoming width spec and derives the height. E.g. width 300 with a
				// 200x100 drawable gives 150 plus vertical padding.
				h = MeasureSpec.makeMeasureSpec( ( int )( widthSize * intrinsicHeight / intrinsicWidth + 0.5 ) + paddingHeight, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else if( this.ratioByHeight )
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if( intrinsicHeight <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}

				// Same as the width case with the axes swapped: the height spec is kept and the
				// width is derived from it.
				w = MeasureSpec.makeMeasureSpec( ( int )( heightSize * intrinsicWidth / intrinsicHeight + 0.5 ) + paddingWidth, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else
			{
				super.onMeasure( w, h );
			}
		}
		else
		{
			super.onMeasure( w, h );
		}
	}
}
