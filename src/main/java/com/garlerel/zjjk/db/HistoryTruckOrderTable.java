package com.garlerel.zjjk.db;

import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.TruckOrder;

import java.util.ArrayList;

/**
 * The driver's truck orders that are over (finished, rejected, cancelled...), one row an order
 * keyed by mainJobId, kept like {@link TruckOrderTable}.
 */
public class HistoryTruckOrderTable {

	public static final String TABLE = "history_truck_order";

	public static void createTable(SQLiteDatabase db) {
		TruckOrderTable.createTable(db, TABLE);
	}

	public static void update(TruckOrder truckOrder) {
		TruckOrderTable.update(TABLE, truckOrder);
	}

	public static void deleteAll() {
		DBHelper.getDB().delete(TABLE, null, null);
	}

	/** The stored orders, the latest assigned first. */
	public static ArrayList<TruckOrder> getAll() {
		return TruckOrderTable.getAll(TABLE);
	}
}
