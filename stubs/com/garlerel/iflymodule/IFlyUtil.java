package com.garlerel.iflymodule;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;

/**
 * Stand-in for the maker's iFlytek module (the iFlytek speech service can't be had): sets up the
 * stand-in SpeechUtility with the app id.
 */
public class IFlyUtil {

	private static boolean debug;

	public static void initSpeechUtility(Context context, String appId) {
		SpeechUtility.createUtility(context, "appid=" + appId);
	}

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static boolean isDebug() {
		return debug;
	}
}
