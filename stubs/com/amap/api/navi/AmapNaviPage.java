package com.amap.api.navi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;

/**
 * Stand-in for AMap navigation's route page (its engine is native): hands the route's end to the
 * device's map app with a geo: intent, which routes there from where the device is.
 */
public class AmapNaviPage {

	private static final AmapNaviPage INSTANCE = new AmapNaviPage();

	public static AmapNaviPage getInstance() {
		return INSTANCE;
	}

	/** Opens the map app at the end point; the callback (route events) is not used here. */
	public void showRouteActivity(Context context, AmapNaviParams params, Object callback) {
		Poi end = params.getEnd();
		LatLng point = end.getCoordinate();
		String name = end.getName() == null ? "" : end.getName();
		String at = point.latitude + "," + point.longitude;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at + "?q=" + at + "(" + Uri.encode(name) + ")"));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "未找到地图应用", Toast.LENGTH_SHORT).show();
		}
	}
}
