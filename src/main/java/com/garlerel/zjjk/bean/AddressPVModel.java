package com.garlerel.zjjk.bean;

/**
 * A place found near the location fix (or the fix itself, handed to
 * {@code AMapPoiSearchUtils.OnPoiCallback.onLocation}): its address text and coordinates.
 */
public class AddressPVModel {

	public String address;
	public double latitude;
	public double longitude;

	public AddressPVModel() {
	}

	public AddressPVModel(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
