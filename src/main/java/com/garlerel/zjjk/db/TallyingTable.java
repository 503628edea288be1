/*
 * Keeps one tallying draft per job, keyed by jobId: insert and update both replace the whole row,
 * and query turns the row back into a Tallying. The list fields are stored as JSON text:
 * extraPicPaths as an array of strings, and tallyingDetails as an array of objects that each hold
 * their own cargoPics array. A null list is stored as SQL NULL, so it reads back as null rather
 * than as an empty list.
 */
package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.Tallying;
import com.garlerel.zjjk.bean.TallyingDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tallying drafts (user data), one per job: the numbers, place, photo paths and cargo details a
 * driver has entered before the tally is sent. Fields never set read back as null.
 */
public class TallyingTable {

	private static final String TABLE = "tallying";

	public static void createTable(SQLiteDatabase db) {
		// Because jobId is the primary key, a second save for the same job conflicts with the
		// first one, and the replace in insert settles the conflict.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (jobId TEXT PRIMARY KEY, containerNo TEXT, sealNo1 TEXT,"
				+ " sealNo2 TEXT, tallyAddress TEXT, tallyLatitude REAL, tallyLongitude REAL, beforeTallyPic TEXT,"
				+ " afterTallyPic TEXT, extraPicPaths TEXT, tallyingDetails TEXT)");
	}

	/** The job's draft, or null when it has none. */
	public static Tallying query(String jobId) {
		Cursor cursor = db().query(TABLE, null, "jobId = ?", new String[]{jobId}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Tallying tallying = new Tallying(jobId);
			tallying.containerNo = string(cursor, "containerNo");
			tallying.sealNo1 = string(cursor, "sealNo1");
			tallying.sealNo2 = string(cursor, "sealNo2");
			tallying.tallyAddress = string(cursor, "tallyAddress");
			tallying.tallyLatitude = cursor.getDouble(cursor.getColumnIndex("tallyLatitude"));
			tallying.tallyLongitude = cursor.getDouble(cursor.getColumnIndex("tallyLongitude"));
			tallying.beforeTallyPic = string(cursor, "beforeTallyPic");
			tallying.afterTallyPic = string(cursor, "afterTallyPic");
			tallying.extraPicPaths = decodePaths(string(cursor, "extraPicPaths"));
			tallying.tallyingDetails = decodeDetails(string(cursor, "tallyingDetails"));
			return tallying;
		} finally {
			cursor.close();
		}
	}

	/** Stores the draft, replacing the job's earlier one. */
	public static void insert(Tallying tallying) {
		// With CONFLICT_REPLACE, the old row is deleted and the new row is written, so any column
		// left null in this Tallying becomes NULL instead of keeping its stored value.
		db().insertWithOnConflict(TABLE, null, values(tallying), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Overwrites the job's draft (stores it when there is none). */
	public static void update(Tallying tallying) {
		// update uses the same replace as insert, so it also creates the row when the job has no
		// draft yet.
		insert(tallying);
	}

	public static void delete(String jobId) {
		db().delete(TABLE, "jobId = ?", new String[]{jobId});
	}

	private static ContentValues values(Tallying tallying) {
		ContentValues values = new ContentValues();
		values.put("jobId", tallying.jobId);
		values.put("containerNo", tallying.containerNo);
		values.put("sealNo1", tallying.sealNo1);
		values.put("sealNo2", tallying.sealNo2);
		values.put("tallyAddress", tallying.tallyAddress);
		values.put("tallyLatitude", tallying.tallyLatitude);
		values.put("tallyLongitude", tallying.tallyLongitude);
		values.put("beforeTallyPic", tallying.beforeTallyPic);
		values.put("afterTallyPic", tallying.afterTallyPic);
		values.put("extraPicPaths", encodePaths(tallying.extraPicPaths));
		values.put("tallyingDetails", encodeDetails(tallying.tallyingDetails));
		return values;
	}

	private static String string(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// The isNull check lets a column that was never set come back as null.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	private static String encodePaths(List<String> paths) {
		return paths == null ? null : new JSONArray(paths).toString();
	}

	private static ArrayList<String> decodePaths(String text) {
		if (text == null) {
			return null;
		}
		try {
			return paths(new JSONArray(text));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static ArrayList<String> paths(JSONArray array) throws JSONException {
		ArrayList<String> paths = new ArrayList<String>();
		// item.optJSONArray gives null when cargoPics is absent or is not an array, and this guard
		// turns that case into an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			paths.add(array.getString(i));
		}
		return paths;
	}

	private static String encodeDetails(ArrayList<TallyingDetail> details) {
		if (details == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (TallyingDetail detail : details) {
				array.put(new JSONObject()
						.put("associateFlag", detail.associateFlag)
						.put("cargoName", detail.cargoName)
						.put("cargoCount", detail.cargoCount)
						.put("cargoWeight", detail.cargoWeight)
						.put("remark", detail.remark)
						.put("cargoPics", new JSONArray(detail.cargoPics == null ? new ArrayList<String>() : detail.cargoPics)));
			}
			return array.toString();
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so the save fails as a whole and does not
			// store a partial list.
			throw new IllegalStateException(e);
		}
	}

	private static ArrayList<TallyingDetail> decodeDetails(String text) {
		if (text == null) {
			return null;
		}
		ArrayList<TallyingDetail> details = new ArrayList<TallyingDetail>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				TallyingDetail detail = new TallyingDetail();
				detail.associateFlag = opt(item, "associateFlag");
				detail.cargoName = opt(item, "cargoName");
				detail.cargoCount = opt(item, "cargoCount");
				detail.cargoWeight = opt(item, "cargoWeight");
				detail.remark = opt(item, "remark");
				detail.cargoPics = paths(item.optJSONArray("cargoPics"));
				details.add(detail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details;
	}

	private static String opt(JSONObject item, String key) {
		// isNull is true both for a missing key and for a JSON null, and either case gives null.
		// Any other value comes back as text, so the number 5 becomes "5".
		return item.isNull(key) ? null : item.optString(key);
	}

	private static SQLiteDatabase db() {
		return DBHelper.getDB();
	}
}
