/*
 * Gets a city from CityFix, asks the backend for its weather, and fills four text views from the
 * response. The onCity callback both shows the city and sends the request, so a request follows
 * whenever the fix reports a city. cityFix is started in onCreate and destroyed in onDestroy.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ToastUtil;

import org.json.JSONObject;

/**
 * 天气预报: today's weather of the city of the last location fix (located now when there is none),
 * from the backend.
 */
public class Act_WeatherScreen extends Act_Base implements View.OnClickListener {

	private TextView cityTv;
	private CityFix cityFix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_weather_screen);
		initHttpCallbackHandler();
		((TextView) findViewById(R.id.title_tv)).setText("天气预报");
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		cityTv = (TextView) findViewById(R.id.weather_city_tv);

		cityFix = new CityFix(this) {
			@Override
			void onCity(String city) {
				cityTv.setText(city);
				RequestHttp.getWeather(defaultCallbackHandler, city);
			}
		};
		cityFix.start();
	}

	@Override
	protected void onFinishedSucceed(int what, Object obj) {
		// The base class sees every response first; only id 41 is then read as weather.
		super.onFinishedSucceed(what, obj);
		if (what == 41 && obj != null) {
			try {
				// weather and temperature are required, and a missing one jumps to the catch and
				// its toast. wind and humidity show as empty when absent.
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
		cityFix.destroy();
		super.onDestroy();
	}
}
