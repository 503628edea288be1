/*
 * setData swaps in the list (null becomes empty) without redrawing; the caller calls
 * notifyDataSetChanged. getView formats one Oil into four text fields, working out the total as
 * litres times price.
 */
package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.Oil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of Act_Gasoline's oil records: station and date, oil type with litres, unit price and total,
 * and the mileage when refuelling.
 */
public class GasOlineAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Never null: setData replaces null with an empty list.
	 */
	private List<Oil> oils = new ArrayList<Oil>();
	/**
	 * addDate is in milliseconds and shows as e.g. 2024-05-01 08:30.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	/**
	 * Up to two decimals, trailing zeros dropped: 40.5 shows as 40.5, 40.0 as 40.
	 */
	private final DecimalFormat numberFormat = new DecimalFormat("0.##");
	/**
	 * Always two decimals: 7.2 shows as 7.20.
	 */
	private final DecimalFormat moneyFormat = new DecimalFormat("0.00");

	public GasOlineAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<Oil> oils) {
		// Does not redraw on its own.
		this.oils = oils == null ? new ArrayList<Oil>() : oils;
	}

	@Override
	public int getCount() {
		return oils.size();
	}

	@Override
	public Object getItem(int position) {
		return oils.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the record's id, not its position.
		return oils.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has every field set again below.
		View view = convertView != null ? convertView
				: View.inflate(context, R.layout.item_gasoline, null);
		// e.g. 40.5 litres at 7.2 gives 40.5L × 7.20元/L = 291.60元.
		Oil oil = oils.get(position);
		((TextView) view.findViewById(R.id.oil_station_tv)).setText(oil.gasStation);
		((TextView) view.findViewById(R.id.oil_date_tv)).setText(dateFormat.format(new Date(oil.addDate)));
		((TextView) view.findViewById(R.id.oil_amount_tv)).setText(oil.gasType + "  "
				+ numberFormat.format(oil.gasLitre) + "L × " + moneyFormat.format(oil.price) + "元/L = "
				+ moneyFormat.format(oil.gasLitre * oil.price) + "元");
		((TextView) view.findViewById(R.id.oil_distance_tv)).setText("里程数：" + numberFormat.format(oil.distance) + "km");
		return view;
	}
}
