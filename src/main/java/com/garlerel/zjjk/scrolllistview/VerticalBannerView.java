package com.garlerel.zjjk.scrolllistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows one item of its adapter at a time and, once started, scrolls up to the next one every few
 * seconds, going round the list. It stops when it leaves the window.
 */
public class VerticalBannerView extends LinearLayout {

	/** Time an item stays, in ms. */
	private static final int GAP = 4000;
	/** Time the scroll to the next item takes, in ms. */
	private static final int ANIM_DURATION = 1000;

	private BaseBannerAdapter adapter;
	/** Index of the item in the second (next) view. */
	private int position;
	private boolean started;

	private final Runnable flipTask = new Runnable() {
		@Override
		public void run() {
			flip();
			postDelayed(this, GAP);
		}
	};

	public VerticalBannerView(Context context) {
		this(context, null);
	}

	public VerticalBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(BaseBannerAdapter adapter) {
		stop();
		this.adapter = adapter;
		removeAllViews();
		if (adapter.getCount() == 0) {
			return;
		}
		View first = adapter.getView(this);
		adapter.setItem(first, adapter.getItem(0));
		addView(first);
		if (adapter.getCount() > 1) {
			View second = adapter.getView(this);
			adapter.setItem(second, adapter.getItem(1));
			addView(second);
			position = 1;
		}
	}

	/** Starts scrolling; the adapter must be set. Nothing moves with fewer than two items. */
	public void start() {
		if (adapter == null) {
			throw new IllegalStateException("setAdapter must come before start");
		}
		if (!started && adapter.getCount() > 1) {
			started = true;
			postDelayed(flipTask, GAP);
		}
	}

	public void stop() {
		removeCallbacks(flipTask);
		started = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	/** As high as one item: the next item waits below, out of sight. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			View first = getChildAt(0);
			setMeasuredDimension(getMeasuredWidth(),
					first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
		}
	}

	@SuppressWarnings("unchecked")
	private void flip() {
		if (getChildCount() < 2) {
			return;
		}
		final View first = getChildAt(0);
		final View second = getChildAt(1);
		int height = first.getHeight();
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(first, "translationY", 0, -height),
				ObjectAnimator.ofFloat(second, "translationY", 0, -height));
		set.setDuration(ANIM_DURATION);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				first.setTranslationY(0);
				second.setTranslationY(0);
				// The view that scrolled out goes below and takes the item after the one now shown.
				removeView(first);
				position = (position + 1) % adapter.getCount();
				adapter.setItem(first, adapter.getItem(position));
				addView(first);
			}
		});
		set.start();
	}
}
