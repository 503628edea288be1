package com.garlerel.zjjk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in shared preferences: session, account, the names and ids the
 * backend answers at login, the entry password (its MD5) and the exit flag. Strings read "" when
 * unset. Call {@link #init(Context)} first (Declare does).
 */
public class SPUserUtil {

	private static final String FILE = "sp_user";
	private static final String SESSION_ID = "sessionId";
	private static final String ENTERPRISE_ID = "enterpriseId";
	private static final String USER_NAME = "userName";
	private static final String PASSWORD = "password";
	private static final String USER_ID = "userId";
	private static final String PERSON_NAME = "personName";
	private static final String DRIVER_ID = "driverId";
	private static final String EASY_PWD = "easyPwd";
	private static final String NORMAL_EXIT = "isNormalExit";
	private static final String CUR_VERSION = "curVersion";

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static String get(String key) {
		return sp.getString(key, "");
	}

	private static void put(String key, String value) {
		sp.edit().putString(key, value == null ? "" : value).commit();
	}

	public static String getSessionId() {
		return get(SESSION_ID);
	}

	public static void setSessionId(String sessionId) {
		put(SESSION_ID, sessionId);
	}

	public static String getEnterpriseId() {
		return get(ENTERPRISE_ID);
	}

	public static void setEnterpriseId(String enterpriseId) {
		put(ENTERPRISE_ID, enterpriseId);
	}

	public static String getUserName() {
		return get(USER_NAME);
	}

	public static void setUserName(String userName) {
		put(USER_NAME, userName);
	}

	public static String getPassword() {
		return get(PASSWORD);
	}

	public static void setPassword(String password) {
		put(PASSWORD, password);
	}

	/** The same stored password as {@link #getPassword()}. */
	public static String getUserPwd() {
		return getPassword();
	}

	public static String getUserId() {
		return get(USER_ID);
	}

	public static void setUserId(String userId) {
		put(USER_ID, userId);
	}

	public static String getPersonName() {
		return get(PERSON_NAME);
	}

	public static void setPersonName(String personName) {
		put(PERSON_NAME, personName);
	}

	public static String getDriverId() {
		return get(DRIVER_ID);
	}

	public static void setDriverId(String driverId) {
		put(DRIVER_ID, driverId);
	}

	/** The stored account's tag, enterpriseId_userName. */
	public static String getUserTag() {
		return getEnterpriseId() + "_" + getUserName();
	}

	/** The MD5 of the entry password, "" when none is set. */
	public static String getEasyPwdPreferences() {
		return get(EASY_PWD);
	}

	public static void setEasyPwdPerferences(String easyPwd) {
		put(EASY_PWD, easyPwd);
	}

	/** False only after a crash (CrashHandler) until the next start has told the user. */
	public static boolean isNormalExit() {
		return sp.getBoolean(NORMAL_EXIT, true);
	}

	public static void setIsNormalExit(boolean isNormalExit) {
		sp.edit().putBoolean(NORMAL_EXIT, isNormalExit).commit();
	}

	/** The app version code of the last start, 0 before the first. */
	public static int getCurVersion() {
		return sp.getInt(CUR_VERSION, 0);
	}

	public static void setCurVersion(int version) {
		sp.edit().putInt(CUR_VERSION, version).commit();
	}
}
