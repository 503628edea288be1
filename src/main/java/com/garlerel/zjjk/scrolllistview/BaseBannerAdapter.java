package com.garlerel.zjjk.scrolllistview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a VerticalBannerView: makes its item views and fills one with an item of the list.
 */
public abstract class BaseBannerAdapter<T> {

	private final List<T> data;

	public BaseBannerAdapter(List<T> data) {
		this.data = data == null ? new ArrayList<T>() : data;
	}

	public int getCount() {
		return data.size();
	}

	public T getItem(int position) {
		return data.get(position);
	}

	/** A new, empty item view. */
	public abstract View getView(VerticalBannerView parent);

	/** Shows the item in a view made by getView. */
	public abstract void setItem(View view, T item);
}
