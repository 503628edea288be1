package com.garlerel.zjjk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last query times of the incremental lists (my tasks, cars), in milliseconds, kept in shared
 * preferences; 0 asks for everything. Cleared when another account logs in.
 */
public class SPRequestUtil {

	private static final String FILE = "sp_request";
	private static final String MY_JOB_LAST_QUERY_TIME = "myJobLastQueryTime";
	private static final String CAR_LAST_QUERY_TIME = "carLastQueryTime";

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static long getMyJobLastQueryTime() {
		return sp.getLong(MY_JOB_LAST_QUERY_TIME, 0L);
	}

	public static void setMyJobLastQueryTime(long time) {
		sp.edit().putLong(MY_JOB_LAST_QUERY_TIME, time).commit();
	}

	public static long getCarLastQueryTime() {
		return sp.getLong(CAR_LAST_QUERY_TIME, 0L);
	}

	public static void setCarLastQueryTime(long time) {
		sp.edit().putLong(CAR_LAST_QUERY_TIME, time).commit();
	}

	public static void clear() {
		sp.edit().clear().commit();
	}
}
