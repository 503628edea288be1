/*
 * Paints filled rectangles dividerHeight pixels thick in one colour, and getItemOffsets reserves
 * that much room beside each child so onDraw can paint into it; the two methods must pick the same
 * sides or lines overlap content or leave gaps. The sides depend on the constructor's orientation
 * and on whether the layout manager is a GridLayoutManager, which is checked again on every call,
 * so swapping the manager later changes the lines.
 */
package com.garlerel.zjjk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lines of one colour between a RecyclerView's items. HORIZONTAL draws a line under each item
 * (rows of a list); VERTICAL draws a line to the right of each item, and in a grid one under each
 * item as well.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

	private final int orientation;
	private final int dividerHeight;
	private final Paint paint;

	public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {
		// Any int other than the two LinearLayoutManager constants throws before a field is set.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("orientation must be VERTICAL or HORIZONTAL");
		}
		this.orientation = orientation;
		this.dividerHeight = dividerHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(dividerColor);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		if (orientation == LinearLayoutManager.HORIZONTAL) {
			outRect.set(0, 0, 0, dividerHeight);
		} else if (parent.getLayoutManager() instanceof GridLayoutManager) {
			// A grid in VERTICAL reserves both right and bottom, e.g. dividerHeight 2 adds 2 px to
			// each cell's right and bottom.
			outRect.set(0, 0, dividerHeight, dividerHeight);
		} else {
			outRect.set(0, 0, dividerHeight, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
		boolean grid = parent.getLayoutManager() instanceof GridLayoutManager;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.HORIZONTAL || grid) {
				// HORIZONTAL spans the list's inner width (padding to width minus right padding);
				// a grid cell's line runs from the child's left to right + dividerHeight, so it
				// also fills the corner square where the right line ends.
				int left = orientation == LinearLayoutManager.HORIZONTAL ? parent.getPaddingLeft() : child.getLeft();
				int right = orientation == LinearLayoutManager.HORIZONTAL
						? parent.getWidth() - parent.getPaddingRight() : child.getRight() + dividerHeight;
				// bottomMargin is added so the line starts below the child's margin, inside the
				// offset getItemOffsets reserved.
				int top = child.getBottom() + params.bottomMargin;
				c.drawRect(left, top, right, top + dividerHeight, paint);
			}
			if (orientation == LinearLayoutManager.VERTICAL) {
				int left = child.getRight() + params.rightMargin;
				c.drawRect(left, child.getTop(), left + dividerHeight, child.getBottom(), paint);
			}
		}
	}
}
