package com.garlerel.zjjk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid that lays out every row at once and leaves scrolling to the screen around it, for a
 * RecyclerView inside a ScrollView (the RecyclerView's wrap_content measures all rows).
 */
public class FullyGridLayoutManager extends GridLayoutManager {

	public FullyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public boolean canScrollVertically() {
		return false;
	}
}
