package com.garlerel.zjjk.activity;

import android.text.TextUtils;

import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.List;

/**
 * The city of the last location fix for a screen that asks the backend by city: handed on at once
 * when one is known, else after a fix taken now (the screen shows 正在定位 meanwhile and says so
 * when the fix gives no city).
 */
abstract class CityFix implements AMapPoiSearchUtils.OnPoiCallback {

	private final Act_Base screen;
	private AMapPoiSearchUtils poiSearchUtils;

	CityFix(Act_Base screen) {
		this.screen = screen;
	}

	/** What the screen does with the city. */
	abstract void onCity(String city);

	void start() {
		String city = Declare.getInstance().city;
		if (TextUtils.isEmpty(city)) {
			screen.showLoadingDialog("正在定位");
			poiSearchUtils = new AMapPoiSearchUtils(screen, this);
			poiSearchUtils.poiSearch();
		} else {
			onCity(city);
		}
	}

	/** Stops a fix still being taken; the screen calls it when destroyed. */
	void destroy() {
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
	}

	@Override
	public void onSuccess(String[] addressArr, List<AddressPVModel> list) {
		screen.dismissLoadingDialog();
		String city = Declare.getInstance().city;
		if (TextUtils.isEmpty(city)) {
			ToastUtil.showToast("无法确定所在城市");
		} else {
			onCity(city);
		}
	}

	@Override
	public void onLocation(AddressPVModel model) {
	}

	@Override
	public void onError(String msg) {
		screen.showToastAndDismissLoadingDialog(msg);
	}
}
