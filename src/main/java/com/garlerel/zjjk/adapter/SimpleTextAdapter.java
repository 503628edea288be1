package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.antong.truckmarket.R;

/**
 * Rows of one text each, for the pick lists (dialog_lv_simple_text's simpleTextLV); the caller
 * handles the clicks by position in the same array.
 */
public class SimpleTextAdapter extends BaseAdapter {

	private final Context context;
	private final String[] texts;
	private Integer textColor;

	public SimpleTextAdapter(Context context, String[] texts) {
		this.context = context;
		this.texts = texts == null ? new String[0] : texts;
	}

	/** The rows' text colour (a colour value, not a resource id). */
	public void setTextColor(int color) {
		textColor = color;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	@Override
	public Object getItem(int position) {
		return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: View.inflate(context, R.layout.item_simple_text, null));
		textView.setText(texts[position]);
		if (textColor != null) {
			textView.setTextColor(textColor);
		}
		return textView;
	}
}
