package com.garlerel.umeng;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the maker's Umeng push module (the Umeng push service can't be had): it gives the
 * device a token, kept across starts, and sends nothing.
 */
public class UmengSDK {

	private static final UmengSDK INSTANCE = new UmengSDK();

	private Context context;

	public static UmengSDK getInstance() {
		return INSTANCE;
	}

	/** Registers the device (no messages come, so the debug flag and service go unused). */
	public void init(Context context, boolean debug, Class<?> pushIntentService) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The device's push token ("" before init). */
	public String getDeviceToken() {
		if (context == null) {
			return "";
		}
		SharedPreferences sp = context.getSharedPreferences("umeng_stand_in", Context.MODE_PRIVATE);
		String token = sp.getString("deviceToken", "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("deviceToken", token).commit();
		}
		return token;
	}
}
