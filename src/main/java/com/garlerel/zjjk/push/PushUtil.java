package com.garlerel.zjjk.push;

import com.garlerel.pushwork.client.Logger;

/**
 * Joins and leaves the message push service for the signed-in user. The push client sends
 * nothing, so this only keeps who is joined.
 */
public class PushUtil {

	private static String userTag;

	/**
	 * Joins the push service as the user (tag enterpriseId_userName) with the password; type and
	 * extra are handed on as they come (the app passes 1 and null).
	 */
	public static void startPush(String userTag, String password, int type, Object extra) {
		PushUtil.userTag = userTag;
		Logger.i("startPush " + userTag + " type " + type);
	}

	public static void stopPush() {
		if (userTag != null) {
			Logger.i("stopPush " + userTag);
		}
		userTag = null;
	}
}
