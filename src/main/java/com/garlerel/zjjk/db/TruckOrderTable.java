package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.TruckOrder;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The driver's current truck orders (my tasks), one row an order keyed by mainJobId, the order
 * with its jobs kept as the backend's JSON. The list is refreshed incrementally from the backend
 * (Frag_MyTaskVP) and changed in place as the driver works the jobs.
 */
public class TruckOrderTable {

	public static final String TABLE = "truck_order";

	public static void createTable(SQLiteDatabase db) {
		createTable(db, TABLE);
	}

	static void createTable(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (mainJobId TEXT PRIMARY KEY, status INTEGER, "
				+ "assignTime INTEGER, data TEXT)");
	}

	/** Keeps the order (a new one, or in place of the stored one), jobs and their statuses included. */
	public static void update(TruckOrder truckOrder) {
		update(TABLE, truckOrder);
	}

	public static void deleteById(String mainJobId) {
		DBHelper.getDB().delete(TABLE, "mainJobId = ?", new String[]{mainJobId});
	}

	public static void deleteAll() {
		DBHelper.getDB().delete(TABLE, null, null);
	}

	/** The stored orders, the latest assigned first. */
	public static ArrayList<TruckOrder> getAll() {
		return getAll(TABLE);
	}

	static void update(String table, TruckOrder truckOrder) {
		try {
			ContentValues values = new ContentValues();
			values.put("mainJobId", truckOrder.mainJobId);
			values.put("status", truckOrder.status);
			values.put("data", truckOrder.toJson().toString());
			values.put("assignTime", truckOrder.assignTime);
			DBHelper.getDB().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static ArrayList<TruckOrder> getAll(String table) {
		ArrayList<TruckOrder> orders = new ArrayList<TruckOrder>();
		Cursor cursor = DBHelper.getDB().query(table, new String[]{"data"}, null, null, null, null,
				"assignTime DESC");
		try {
			while (cursor.moveToNext()) {
				try {
					orders.add(TruckOrder.fromJson(new JSONObject(cursor.getString(0))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			cursor.close();
		}
		return orders;
	}
}
