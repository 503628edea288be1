/*
 * A confirmation dialog with a title, a message and two buttons, sized to 12/13 of the display
 * width. Callers set the texts through the setters and the button actions through
 * setButtonFuntion.
 */
package com.garlerel.zjjk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.util.DisplayUtil;

public class QueRenDialog extends Dialog {
	private TextView titletext, filetext;
	private Button button1, button2;

	/**
	 * Inflates the layout and looks up its four views once, so the setters can be called at any
	 * time after construction.
	 */
	public QueRenDialog(Context context) {
		super(context, R.style.amap_navi_loading);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(
				com.antong.truckmarket.R.layout.dialog_queren, null);
		// Multiplies before dividing to keep integer precision: an x of 1080 gives 12960 / 13 =
		// 996 pixels, and the height follows the content.
		int width = DisplayUtil.getDisplayMetrics().x * 12 / 13;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view, lp);
		titletext = (TextView) view.findViewById(com.antong.truckmarket.R.id.titletext);
		filetext = (TextView) view.findViewById(com.antong.truckmarket.R.id.filetext);
		button1 = (Button) view.findViewById(com.antong.truckmarket.R.id.dialog_btn1);
		button2 = (Button) view.findViewById(com.antong.truckmarket.R.id.dialog_btn2);

	}

	public void setTitleText(String text) {
		titletext.setText(text);
	}

	public void setContentText(String text) {
		filetext.setText(text);
	}

	/**
	 * Also makes the button visible, so each button keeps the visibility the layout gives it until
	 * its text is set.
	 */
	public void setButton1Text(String text) {
		button1.setText(text);
		button1.setVisibility(View.VISIBLE);
	}

	public void setButton2Text(String text) {
		button2.setText(text);
		button2.setVisibility(View.VISIBLE);
	}

	/**
	 * Every click calls the matching method of the callback. The dialog is not dismissed here, so the
	 * callback has to do that.
	 */
	public void setButtonFuntion(final QuerenInterface callback) {
		// Calling again replaces both listeners with ones for the new callback.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.button1function();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.button2function();
			}
		});
	}



	/**
	 * button1function answers button1, and button2function answers button2.
	 */
	public static interface QuerenInterface {
		public void button1function();

		public void button2function();
	}
}
