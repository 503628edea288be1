package com.garlerel.zjjk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlerel.zjjk.Declare;

/**
 * Screen size, dp to px, the status bar height, and the full height of a list inside a scroll view.
 */
public class DisplayUtil {

	/** The screen's width (x) and height (y) in px. */
	public static Point getDisplayMetrics() {
		Point point = new Point();
		WindowManager wm = (WindowManager) Declare.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		point.x = metrics.widthPixels;
		point.y = metrics.heightPixels;
		return point;
	}

	public static int dip2px(float dp) {
		float density = Declare.context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/** The status bar's height in px (0 before the window is laid out). */
	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		if (frame.top > 0) {
			return frame.top;
		}
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Sets the list's height to the sum of its rows and dividers, so that it shows whole in a scroll view. */
	public static void measureLVHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
