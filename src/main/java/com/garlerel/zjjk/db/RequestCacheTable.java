package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.util.SPUserUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Submissions kept to be sent later (user data), each under the user who kept it. They are read
 * back in the order they were kept (a tally's cargo details before the tally). Function 6 (add
 * oil) is an oil request; every other function id is a job request.
 */
public class RequestCacheTable {

	private static final String TABLE = "request_cache";
	/** The function id of the add-oil request. */
	public static final int ADD_OIL_REQUEST_ID = 6;

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " requestId INTEGER NOT NULL, requestParams TEXT, filePath TEXT, filePaths TEXT, userTag TEXT NOT NULL)");
	}

	/** Keeps the request for the signed-in user and gives it its row id. */
	public static void add(RequestCache requestCache) {
		requestCache.userTag = SPUserUtil.getUserTag();
		ContentValues values = new ContentValues();
		values.put("requestId", requestCache.requestId);
		values.put("requestParams", requestCache.requestParams);
		values.put("filePath", requestCache.filePath);
		values.put("filePaths", encode(requestCache.filePaths));
		values.put("userTag", requestCache.userTag);
		requestCache.id = db().insert(TABLE, null, values);
	}

	/** The signed-in user's kept job requests (all but add oil), in the order kept. */
	public static ArrayList<RequestCache> getJobRequestCaches() {
		return query("requestId <> ?");
	}

	/** The signed-in user's kept add-oil requests, in the order kept. */
	public static ArrayList<RequestCache> getAddOilRequestCaches() {
		return query("requestId = ?");
	}

	public static int getJobRequestCachesCount() {
		return count("requestId <> ?");
	}

	public static int getAddOilRequestCachesCount() {
		return count("requestId = ?");
	}

	/** Removes the kept request of the row id. */
	public static void delete(long id) {
		db().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
	}

	private static ArrayList<RequestCache> query(String requestIdClause) {
		ArrayList<RequestCache> caches = new ArrayList<RequestCache>();
		Cursor cursor = db().query(TABLE, null, "userTag = ? AND " + requestIdClause, args(), null, null, "id ASC");
		try {
			while (cursor.moveToNext()) {
				RequestCache cache = new RequestCache(cursor.getInt(cursor.getColumnIndex("requestId")),
						cursor.getString(cursor.getColumnIndex("requestParams")),
						cursor.getString(cursor.getColumnIndex("filePath")),
						decode(cursor.getString(cursor.getColumnIndex("filePaths"))));
				cache.id = cursor.getLong(cursor.getColumnIndex("id"));
				cache.userTag = cursor.getString(cursor.getColumnIndex("userTag"));
				caches.add(cache);
			}
		} finally {
			cursor.close();
		}
		return caches;
	}

	private static int count(String requestIdClause) {
		Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE userTag = ? AND " + requestIdClause, args());
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private static String[] args() {
		return new String[]{SPUserUtil.getUserTag(), String.valueOf(ADD_OIL_REQUEST_ID)};
	}

	private static String encode(String[] paths) {
		if (paths == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (String path : paths) {
			array.put(path);
		}
		return array.toString();
	}

	private static String[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(text);
			String[] paths = new String[array.length()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = array.isNull(i) ? null : array.getString(i);
			}
			return paths;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static SQLiteDatabase db() {
		return DBHelper.getDB();
	}
}
