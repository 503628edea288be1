package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ToastUtil;

import org.json.JSONObject;

import java.util.List;

/**
 * 天气预报: today's weather of the city of the last location fix (located now when there is none),
 * from the backend.
 */
public class Act_WeatherScreen extends Act_Base implements View.OnClickListener {

	private TextView cityTv;
	private AMapPoiSearchUtils poiSearchUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_weather_screen);
		initHttpCallbackHandler();
		((TextView) findViewById(R.id.title_tv)).setText("天气预报");
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		cityTv = (TextView) findViewById(R.id.weather_city_tv);

		String city = Declare.getInstance().city;
		if (TextUtils.isEmpty(city)) {
			showLoadingDialog("正在定位");
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
			poiSearchUtils.poiSearch();
		} else {
			requestWeather(city);
		}
	}

	private void requestWeather(String city) {
		cityTv.setText(city);
		RequestHttp.getWeather(defaultCallbackHandler, city);
	}

	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {
		@Override
		public void onSuccess(String[] addressArr, List<AddressPVModel> list) {
			dismissLoadingDialog();
			String city = Declare.getInstance().city;
			if (TextUtils.isEmpty(city)) {
				ToastUtil.showToast("无法确定所在城市");
			} else {
				requestWeather(city);
			}
		}

		@Override
		public void onLocation(AddressPVModel model) {
		}

		@Override
		public void onError(String msg) {
			showToastAndDismissLoadingDialog(msg);
		}
	}

	@Override
	protected void onFinishedSucceed(int what, Object obj) {
		super.onFinishedSucceed(what, obj);
		if (what == 41 && obj != null) {
			try {
				JSONObject weather = new JSONObject(obj.toString());
				((TextView) findViewById(R.id.weather_desc_tv)).setText(weather.getString("weather"));
				((TextView) findViewById(R.id.weather_temperature_tv)).setText(weather.getString("temperature"));
				((TextView) findViewById(R.id.weather_wind_tv)).setText(weather.optString("wind"));
				((TextView) findViewById(R.id.weather_humidity_tv)).setText(weather.optString("humidity"));
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast("数据格式异常");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_btn) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
		super.onDestroy();
	}
}
