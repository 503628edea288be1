/*
 * locate shows a loading dialog and runs a search through one AMapPoiSearchUtils kept for the
 * screen's life. PoiCallback writes the answers to the views: onLocation the coordinates,
 * onSuccess a new address list, onError an empty list with the message in the empty view.
 * onDestroy stops the location.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 周边搜索: the device's position and the addresses around it, found through AMapPoiSearchUtils.
 * The right button locates again.
 */
public class NearbyActivity extends Act_Base implements View.OnClickListener {

	private TextView locationTv;
	private TextView emptyTv;
	/**
	 * Backs the ArrayAdapter; it is changed in place, then notifyDataSetChanged redraws.
	 */
	private final List<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private AMapPoiSearchUtils poiSearchUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_nearby);
		((TextView) findViewById(R.id.title_tv)).setText("周边搜索");
		findViewById(R.id.left_btn).setOnClickListener(this);
		Button refreshBtn = (Button) findViewById(R.id.right_btn);
		refreshBtn.setText("刷新");
		refreshBtn.setOnClickListener(this);

		locationTv = (TextView) findViewById(R.id.nearby_location_tv);
		emptyTv = (TextView) findViewById(R.id.nearby_empty_tv);
		ListView addressLv = (ListView) findViewById(R.id.nearby_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses);
		addressLv.setAdapter(adapter);
		// The empty view shows when there are no addresses, including the error text onError puts
		// there.
		addressLv.setEmptyView(emptyTv);

		locate();
	}

	private void locate() {
		showLoadingDialog("正在定位");
		// Built once and reused by each press of 刷新.
		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}

	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {
		@Override
		public void onSuccess(String[] addressArr, List<AddressPVModel> list) {
			dismissLoadingDialog();
			// Results replace the previous ones rather than adding to them.
			addresses.clear();
			// The loop expects a non-null array.
			for (String address : addressArr) {
				addresses.add(address);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onLocation(AddressPVModel model) {
			// Locale.US keeps the decimal point a '.', and six decimals give e.g. 经度 120.123456.
			locationTv.setText(String.format(Locale.US, "经度 %.6f，纬度 %.6f", model.longitude, model.latitude));
		}

		@Override
		public void onError(String msg) {
			// Old results are cleared so the list is empty and the error text shows in the empty
			// view.
			addresses.clear();
			adapter.notifyDataSetChanged();
			emptyTv.setText(msg);
			showToastAndDismissLoadingDialog(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.right_btn:
				locate();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the location when the screen goes.
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
		super.onDestroy();
	}
}
