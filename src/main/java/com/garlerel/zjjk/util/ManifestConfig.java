package com.garlerel.zjjk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's &lt;meta-data&gt; values from the manifest.
 */
public class ManifestConfig {

	private static Bundle metaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (Exception e) {
			return null;
		}
	}

	/** The value as text (a number written in the manifest is read as its digits), or "" when missing. */
	public static String getStringMetaValue(Context context, String key) {
		Bundle bundle = metaData(context);
		if (bundle == null || !bundle.containsKey(key)) {
			return "";
		}
		Object value = bundle.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/** The value as a boolean (also "true" written as text), false when missing. */
	public static boolean getBooleanMetaValue(Context context, String key) {
		Bundle bundle = metaData(context);
		if (bundle == null || !bundle.containsKey(key)) {
			return false;
		}
		Object value = bundle.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(String.valueOf(value).trim());
	}
}
