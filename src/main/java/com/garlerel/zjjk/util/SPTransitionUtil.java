package com.garlerel.zjjk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The car the driver holds, kept in shared preferences: the hand-over (transition) id, which is
 * "" when no car is held, the truck id, the plate ("未接车" when none) and the mileage at pick-up.
 */
public class SPTransitionUtil {

	private static final String FILE = "sp_transition";
	private static final String TRANSITION_ID = "transitionId";
	private static final String CUR_PLATE_NUM = "curPlateNum";
	private static final String CUR_TRUCK_ID = "curTruckId";
	private static final String MEET_MILEAGE = "meetMileage";

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static void put(String key, String value) {
		sp.edit().putString(key, value == null ? "" : value).commit();
	}

	public static String getTransitionId() {
		return sp.getString(TRANSITION_ID, "");
	}

	public static void setTransitionId(String transitionId) {
		put(TRANSITION_ID, transitionId);
	}

	public static String getCurPlateNum() {
		return sp.getString(CUR_PLATE_NUM, "未接车");
	}

	public static void setCurPlateNum(String plateNum) {
		put(CUR_PLATE_NUM, plateNum);
	}

	public static String getCurTruckId() {
		return sp.getString(CUR_TRUCK_ID, "");
	}

	public static void setCurTruckId(String truckId) {
		put(CUR_TRUCK_ID, truckId);
	}

	public static String getMeetMileage() {
		return sp.getString(MEET_MILEAGE, "");
	}

	public static void setMeetMileage(String meetMileage) {
		put(MEET_MILEAGE, meetMileage);
	}

	public static void clear() {
		sp.edit().clear().commit();
	}
}
