/*
 * Adds spacing and dividers to a linear RecyclerView, placing a divider only before children whose
 * view holder answers DividerCheck.shouldDivide with true, or by defaultDivide for other holders.
 * getItemOffsets reserves room for each item along the orientation's axis. A divided item gets the
 * divider thickness plus padding before it, the first counted position gets extra leading padding,
 * and the last position gets trailing edge space. onDraw paints the theme's list divider at each
 * divided visible child except the first, following the child's translation. The orientation fixed
 * at construction chooses the vertical or horizontal axis for both methods.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView decoration that draws dividers only between "selectable" elements.
 * Only view holders that implement {@link SelectiveDividerItemDecoration.DividerCheck} will be asked.
 *
 * Other view holders fall back to the default, which is not to divide.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	public interface DividerCheck {

		/**
		 * Checks whether a list item should divide.
		 * @return true if a list item should divide; false otherwise.
		 */
		boolean shouldDivide();

	}

	// Theme's listDivider drawable; its intrinsic height (vertical) or width (horizontal) is the
	// divider thickness.
	private Drawable divider;
	private boolean defaultDivide;
	private int orientation;
	// When true, the leading padding goes on position 1 instead of position 0.
	private boolean skipFirst;
	// Starts equal to paddingPx, the material_padding dimension in pixels.
	private int edgeOffset;
	private int paddingPx;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
		TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, new int[] { android.R.attr.listDivider });
		divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();

		// Only LinearLayoutManager orientations are accepted; any other value throws.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		this.orientation = orientation;
		skipFirst = true;
		paddingPx = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeOffset = paddingPx;
	}

	private boolean isDividedChild(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof DividerCheck) {
			return ((DividerCheck) viewHolder).shouldDivide();
		}
		// Fallback for holders that don't implement DividerCheck.
		return defaultDivide;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();
		int edge = 0;
		int padding = 0;
		// With skipFirst and 5 items, position 1 gets leading padding and position 4 gets trailing
		// edge space. With 2 items, position 1 takes this first branch, so it gets no trailing
		// edge.
		if (position == (skipFirst ? 1 : 0)) {
			edge = 0;
			padding = edgeOffset;
		} else if (position == parent.getAdapter().getItemCount() - 1) {
			edge = edgeOffset;
			padding = 0;
		}
		// Position 0 never reserves divider space, whatever its holder answers.
		if (position > 0 && isDividedChild(view, parent)) {
			padding += paddingPx;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// Divider and padding go before the item and edge goes after. Example: divided
				// position 1 with skipFirst, a 1px divider and 16px padding gives padding 16 + 16
				// = 32 and top 1 + 32 = 33.
				outRect.set(0, divider.getIntrinsicHeight() + padding, 0, edge);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + padding, 0, edge, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, padding, 0, edge);
			} else {
				outRect.set(padding, 0, edge, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();
			// Index 1 onward, so the first visible child never gets a divider drawn.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (isDividedChild(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Rounded translation keeps the divider moving with the child while it
					// animates.
					int translation = (int)(child.getTranslationY() + 0.5f);
					// Divider starts at the child's outer edge including its top margin.
					int top = child.getTop() - params.topMargin + translation;
					divider.setBounds(left, top, right, top + dividerHeight);
					divider.draw(c);
				}
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (isDividedChild(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					int translation = (int)(child.getTranslationX() + 0.5f);
					int left = child.getLeft() - params.leftMargin + translation;
					divider.setBounds(left, top, left + dividerWidth, bottom);
					divider.draw(c);
				}
			}
		}
	}

}
