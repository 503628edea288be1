package com.garlerel.zjjk.util;

import android.util.Log;

/**
 * The app's log: android.util.Log under the tag "zjjk" (or the given tag), silent until
 * {@link #openDebug()} (Declare opens it in developer mode).
 */
public class Logger {

	private static final String TAG = "zjjk";
	private static volatile boolean debug = false;

	public static void openDebug() {
		debug = true;
	}

	public static void closeDebug() {
		debug = false;
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (debug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (debug) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
