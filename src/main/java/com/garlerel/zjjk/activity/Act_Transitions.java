/*
 * Lists the enterprise's cars from the local CarTable and refreshes that table from the backend.
 * onCreate shows the stored cars at once, then requests the changes since the last query time kept
 * in SPRequestUtil. The response handler, request id 3, writes those cars into CarTable, stores
 * the new query time and redraws the list. Tapping a car checks the driver's current hand-over in
 * SPTransitionUtil before opening Act_SubmitCar. A RESULT_OK from that screen redraws the list and
 * requests again.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.db.CarTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 车辆交接: the enterprise's cars, kept in CarTable and brought up to date from the backend (only
 * the cars changed since the last query time, or all of them when that time is 0). A car opens
 * Act_SubmitCar with its truckId, plateNum and meetMileage: a free car to accept it, the held car
 * to return it.
 */
public class Act_Transitions extends Act_Base {

	/**
	 * Request code for Act_SubmitCar, matched in onActivityResult.
	 */
	private static final int REQUEST_TRANSITION = 1;

	private TextView curCarTV;
	private CarAdapter carAdapter;
	/**
	 * Shared by the adapter and the click listener, so list positions index it directly.
	 */
	private final List<CarTable.Car> cars = new ArrayList<CarTable.Car>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_transitions);
		initHttpCallbackHandler();
		initView();
		// The stored cars appear at once; the request then brings only what changed.
		showCars();
		requestCars();
	}

	private void initView() {
		((TextView) findViewById(R.id.title_tv)).setText("车辆交接");
		Button leftBtn = (Button) findViewById(R.id.left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		curCarTV = (TextView) findViewById(R.id.cur_car_tv);
		ListView carLV = (ListView) findViewById(R.id.car_lv);
		carLV.setEmptyView(findViewById(R.id.car_empty_tv));
		carAdapter = new CarAdapter();
		carLV.setAdapter(carAdapter);
		carLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTransition(cars.get(position));
			}
		});
	}

	/** The cars as CarTable keeps them, and the car the driver holds. */
	private void showCars() {
		curCarTV.setText("当前车辆：" + SPTransitionUtil.getCurPlateNum());
		cars.clear();
		cars.addAll(CarTable.getCars());
		carAdapter.notifyDataSetChanged();
	}

	private void requestCars() {
		RequestHttp.getCars(defaultCallbackHandler, SPRequestUtil.getCarLastQueryTime());
	}

	private void openTransition(CarTable.Car car) {
		// A non-empty transition id marks a held car; the tapped car's own status is checked only
		// when nothing is held.
		if (SPTransitionUtil.getTransitionId().length() > 0) {
			// A held car must be returned before another is accepted.
			if (!car.truckId.equals(SPTransitionUtil.getCurTruckId())) {
				ToastUtil.showToast("您已接车辆" + SPTransitionUtil.getCurPlateNum() + "，请先交车", Toast.LENGTH_SHORT);
				return;
			}
		} else if (car.status == CarTable.STATUS_ACCEPTED) {
			ToastUtil.showToast("该车辆已被" + car.driverName + "接走", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(this, Act_SubmitCar.class);
		intent.putExtra("truckId", car.truckId);
		intent.putExtra("plateNum", car.plateNum);
		intent.putExtra("meetMileage", car.mileage);
		startActivityForResult(intent, REQUEST_TRANSITION);
	}

	@Override
	protected void onFinishedSucceed(int what, Object obj) {
		// Only the car list response, request id 3, is handled here; any other id goes to the base
		// class.
		if (what != 3) {
			super.onFinishedSucceed(what, obj);
			return;
		}
		try {
			JSONObject data = (JSONObject) obj;
			JSONArray list = data.getJSONArray("list");
			// Time 0 asked for every car: the kept ones are replaced.
			if (SPRequestUtil.getCarLastQueryTime() == 0) {
				CarTable.deleteAllCar();
			}
			// truckId and plateNum are required and throw when missing; the other fields fall back
			// to 0 or an empty string.
			for (int i = 0; i < list.length(); i++) {
				JSONObject car = list.getJSONObject(i);
				CarTable.saveCar(car.getString("truckId"), car.getString("plateNum"), car.optInt("status"),
						car.optString("driverId"), car.optString("driverName"), car.optDouble("mileage", 0),
						car.optString("transitionId"));
			}
			// The query time is stored only after every car is saved. A parse error therefore
			// leaves the old time, and the next request asks for the same changes again.
			SPRequestUtil.setCarLastQueryTime(data.getLong("queryTime"));
			showToastAndDismissLoadingDialog(null);
		} catch (JSONException e) {
			e.printStackTrace();
			showToastAndDismissLoadingDialog("数据解析出错");
		}
		// Runs after both success and a parse error, so the list shows whatever CarTable now
		// holds.
		showCars();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A hand-over done, or the cars found out of date (update=true, the query time reset to 0).
		if (requestCode == REQUEST_TRANSITION && resultCode == RESULT_OK) {
			showCars();
			requestCars();
		}
	}

	private class CarAdapter extends BaseAdapter {

		/**
		 * Shows up to two decimals with no trailing zeros: 30.0 shows as 30 and 12.5 as 12.5.
		 */
		private final DecimalFormat mileageFormat = new DecimalFormat("0.##");

		@Override
		public int getCount() {
			return cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: View.inflate(Act_Transitions.this, R.layout.item_car, null);
			CarTable.Car car = cars.get(position);
			((TextView) view.findViewById(R.id.car_plate_tv)).setText(car.plateNum);
			TextView statusTV = (TextView) view.findViewById(R.id.car_status_tv);
			// Three cases: a car not accepted is free, a car accepted under the logged-in driver's
			// id is this driver's, and any other car names its holder.
			if (car.status != CarTable.STATUS_ACCEPTED) {
				statusTV.setText("空闲");
				statusTV.setTextColor(getResources().getColor(R.color.car_status_free));
			} else if (car.driverId.equals(SPUserUtil.getDriverId())) {
				statusTV.setText("我已接车");
				statusTV.setTextColor(getResources().getColor(R.color.car_status_mine));
			} else {
				statusTV.setText(car.driverName + "已接车");
				statusTV.setTextColor(getResources().getColor(R.color.car_status_taken));
			}
			((TextView) view.findViewById(R.id.car_mileage_tv)).setText("里程数：" + mileageFormat.format(car.mileage) + "km");
			return view;
		}
	}
}
