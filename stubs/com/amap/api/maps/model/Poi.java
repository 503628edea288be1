package com.amap.api.maps.model;

/** Stand-in for AMap's map model: a named place at a point. */
public class Poi {

	private final String name;
	private final LatLng coordinate;

	public Poi(String name, LatLng coordinate, String poiId) {
		this.name = name;
		this.coordinate = coordinate;
	}

	public String getName() {
		return name;
	}

	public LatLng getCoordinate() {
		return coordinate;
	}
}
