package com.garlerel.pushwork.client;

import android.util.Log;

/**
 * Stand-in for the log of the maker's push client module (the push service can't be had): logs
 * under "pushwork" when debug is open.
 */
public class Logger {

	private static volatile boolean debug;

	public static void openDebug() {
		debug = true;
	}

	public static void closeDebug() {
		debug = false;
	}

	public static void i(String msg) {
		if (debug) {
			Log.i("pushwork", String.valueOf(msg));
		}
	}
}
