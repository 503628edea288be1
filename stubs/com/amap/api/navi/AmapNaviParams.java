package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.List;

/** Stand-in for AMap navigation's route request: of start, waypoints, end and travel mode it keeps the end, all the route page uses. */
public class AmapNaviParams {

	private final Poi end;

	public AmapNaviParams(Poi start, List<Poi> wayPoints, Poi end, AmapNaviType naviType) {
		this.end = end;
	}

	public Poi getEnd() {
		return end;
	}
}
