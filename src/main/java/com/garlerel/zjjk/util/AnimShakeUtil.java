package com.garlerel.zjjk.util;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * A short sideways shake that points at a field to fill in or a message to read.
 */
public class AnimShakeUtil {

	public static void shake(View view) {
		if (view == null) {
			return;
		}
		TranslateAnimation animation = new TranslateAnimation(0, DisplayUtil.dip2px(8), 0, 0);
		animation.setDuration(500);
		animation.setInterpolator(new CycleInterpolator(4));
		view.startAnimation(animation);
	}
}
