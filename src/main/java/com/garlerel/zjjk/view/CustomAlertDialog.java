package com.garlerel.zjjk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog in the given theme whose content is the given layout (the loading dialog).
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context, int themeResId, int layoutResId) {
		super(context, themeResId);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}
}
