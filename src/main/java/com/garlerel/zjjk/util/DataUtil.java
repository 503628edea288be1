package com.garlerel.zjjk.util;

import android.text.TextUtils;

/**
 * Checks on texts the backend answers.
 */
public class DataUtil {

	/** Empty, blank, or the text "null". */
	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text) || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
	}
}
