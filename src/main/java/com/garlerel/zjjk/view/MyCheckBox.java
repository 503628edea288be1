package com.garlerel.zjjk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The on/off switch of a settings row. Its state shows a setting kept elsewhere: a click only
 * reports to the click listener, which changes the setting and sets the state again.
 */
public class MyCheckBox extends CheckBox {

	public MyCheckBox(Context context) {
		super(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean performClick() {
		// CheckBox would toggle itself here; the listener decides instead.
		toggle();
		return super.performClick();
	}
}
