/*
 * Keeps oil records in one table of the app database: addOil writes a record and stores the new
 * row id back into the Oil, and getOils rebuilds a truck's records as Oil objects. Both reach the
 * database through DBHelper.getDB(), and DBHelper.onCreate calls createTable, so the table exists
 * before either of them runs.
 */
package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.Oil;

import java.util.ArrayList;
import java.util.List;

/**
 * The oil records entered on this device (user data): those the backend took and those kept to be
 * sent later alike, listed per truck, newest first.
 */
public class OilTable {

	public static final String TABLE = "oil";

	public static void createTable(SQLiteDatabase db) {
		// The id column is AUTOINCREMENT, so a deleted row's id is never handed out again and a
		// newer record always gets a larger id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "truckId TEXT, addDate INTEGER, gasStation TEXT, distance REAL, gasType TEXT, gasLitre REAL, "
				+ "price REAL, driverId TEXT, driverName TEXT)");
	}

	/** Keeps the record and gives it its row id. */
	public static void addOil(Oil oil) {
		ContentValues values = new ContentValues();
		values.put("truckId", oil.truckId);
		values.put("addDate", oil.addDate);
		values.put("gasStation", oil.gasStation);
		values.put("distance", oil.distance);
		values.put("gasType", oil.gasType);
		values.put("gasLitre", oil.gasLitre);
		values.put("price", oil.price);
		values.put("driverId", oil.driverId);
		values.put("driverName", oil.driverName);
		// insert returns the new row's id, or -1 when the row could not be written, so oil.id is
		// -1 after a failed insert.
		oil.id = DBHelper.getDB().insert(TABLE, null, values);
	}

	/** The truck's records, newest first. */
	public static List<Oil> getOils(String truckId) {
		List<Oil> oils = new ArrayList<Oil>();
		// addDate alone does not settle the order of records from the same moment, so id DESC
		// breaks the tie: two records with one addDate and ids 7 and 8 come back as 8, then 7.
		Cursor cursor = DBHelper.getDB().query(TABLE, null, "truckId = ?", new String[]{truckId}, null, null,
				"addDate DESC, id DESC");
		try {
			while (cursor.moveToNext()) {
				Oil oil = new Oil();
				// Columns are looked up by name, so the column order in createTable may change
				// without breaking this read.
				oil.id = cursor.getLong(cursor.getColumnIndex("id"));
				oil.truckId = cursor.getString(cursor.getColumnIndex("truckId"));
				oil.addDate = cursor.getLong(cursor.getColumnIndex("addDate"));
				oil.gasStation = cursor.getString(cursor.getColumnIndex("gasStation"));
				oil.distance = cursor.getDouble(cursor.getColumnIndex("distance"));
				oil.gasType = cursor.getString(cursor.getColumnIndex("gasType"));
				oil.gasLitre = cursor.getDouble(cursor.getColumnIndex("gasLitre"));
				oil.price = cursor.getDouble(cursor.getColumnIndex("price"));
				oil.driverId = cursor.getString(cursor.getColumnIndex("driverId"));
				oil.driverName = cursor.getString(cursor.getColumnIndex("driverName"));
				oils.add(oil);
			}
		} finally {
			cursor.close();
		}
		return oils;
	}
}
