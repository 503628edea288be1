package com.garlerel.zjjk.util;

import android.widget.Toast;

import com.garlerel.zjjk.Declare;

/**
 * Toasts on the application context (Declare.context); a new toast replaces the one still showing.
 * Call on the main thread.
 */
public class ToastUtil {

	private static Toast toast;

	public static void showToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public static void showToast(String msg, int duration) {
		if (Declare.context == null) {
			return;
		}
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(Declare.context, msg, duration);
		toast.show();
	}
}
