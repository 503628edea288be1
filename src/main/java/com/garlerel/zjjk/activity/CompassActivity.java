/*
 * Shows the device's heading only while the screen is in front. onCreate picks a sensor once and
 * keeps it; onResume registers this listener for it and onPause unregisters it, so readings arrive
 * only between the two. Each reading is brought to degrees in [0, 360), written as a direction
 * name plus whole degrees, and turns the dial image the other way. With no sensor found, a message
 * takes the heading's place and nothing is registered.
 */
package com.garlerel.zjjk.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.antong.truckmarket.R;

/**
 * 指南针: the heading from the orientation sensor (the rotation vector where a device has no
 * orientation sensor), as a direction, in degrees and by turning the dial.
 */
public class CompassActivity extends Act_Base implements View.OnClickListener, SensorEventListener {

	/**
	 * Eight names clockwise from north, 45° apart; directionOf picks one by index.
	 */
	private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

	private SensorManager sensorManager;
	private Sensor sensor;
	private TextView headingTv;
	private ImageView dialIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_compass);
		((TextView) findViewById(R.id.title_tv)).setText("指南针");
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		headingTv = (TextView) findViewById(R.id.compass_heading_tv);
		dialIv = (ImageView) findViewById(R.id.compass_dial_iv);

		// sensor stays null when there is no sensor manager or neither sensor type exists;
		// onResume and onPause test only sensor, which is non-null only when sensorManager is.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (sensor == null) {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			}
		}
		if (sensor == null) {
			headingTv.setText("本机没有方向传感器");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		if (sensor != null) {
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float heading;
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			heading = event.values[0];
		} else {
			// The rotation vector gives a 3×3 rotation matrix, and getOrientation puts the azimuth
			// in orientation[0] in radians from -π to π, so the degrees here run from -180 to 180.
			float[] rotation = new float[9];
			float[] orientation = new float[3];
			SensorManager.getRotationMatrixFromVector(rotation, event.values);
			SensorManager.getOrientation(rotation, orientation);
			heading = (float) Math.toDegrees(orientation[0]);
		}
		// Java's % keeps the sign of the left side: -90 % 360 is -90, plus 360 is 270, % 360 stays
		// 270; 400 becomes 40 + 360 = 400, then 40.
		heading = (heading % 360 + 360) % 360;
		// A heading of 359.6 rounds to 360, and the % 360 shows it as 0°.
		headingTv.setText(directionOf(heading) + " " + Math.round(heading) % 360 + "°");
		dialIv.setRotation(-heading);
	}

	/** The one of eight directions the heading (degrees from north, clockwise) is nearest. */
	private static String directionOf(float heading) {
		// Adding 22.5 centres each 45° sector on its name: 350 gives 372.5 / 45 = 8.27, 8 % 8 = 0,
		// 北; 100 gives 122.5 / 45 = 2.72, 东; exactly 22.5 already counts as 东北.
		return DIRECTIONS[(int) ((heading + 22.5f) / 45f) % 8];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_btn) {
			finish();
		}
	}
}
