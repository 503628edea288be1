package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The cars the backend answered (Act_Transitions), one row a truck, brought up to date by each
 * car-list answer and by each hand-over done on this device (status {@link #STATUS_ACCEPTED} or
 * {@link #STATUS_RETURNED}, the driver, the mileage and the open transition).
 */
public class CarTable {

	public static final String TABLE = "car";

	/** The car is held by the driver of the row (接车). */
	public static final int STATUS_ACCEPTED = 3;
	/** The car was returned and is free (交车). */
	public static final int STATUS_RETURNED = 4;

	/** One kept car. */
	public static class Car {
		public String truckId;
		public String plateNum;
		public int status;
		public String driverId;
		public String driverName;
		public double mileage;
		public String transitionId;
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (truckId TEXT PRIMARY KEY, plateNum TEXT, "
				+ "status INTEGER, driverId TEXT, driverName TEXT, mileage REAL, transitionId TEXT)");
	}

	public static void deleteAllCar() {
		DBHelper.getDB().delete(TABLE, null, null);
	}

	/** Keeps the car as the backend answered it, replacing the row of the same truck. */
	public static void saveCar(String truckId, String plateNum, int status, String driverId, String driverName,
			double mileage, String transitionId) {
		ContentValues values = new ContentValues();
		values.put("truckId", truckId);
		values.put("plateNum", plateNum);
		values.put("status", status);
		values.put("driverId", driverId);
		values.put("driverName", driverName);
		values.put("mileage", mileage);
		values.put("transitionId", transitionId);
		DBHelper.getDB().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The kept cars, by plate. */
	public static List<Car> getCars() {
		List<Car> cars = new ArrayList<Car>();
		Cursor cursor = DBHelper.getDB().query(TABLE, null, null, null, null, null, "plateNum ASC");
		try {
			while (cursor.moveToNext()) {
				Car car = new Car();
				car.truckId = cursor.getString(cursor.getColumnIndex("truckId"));
				car.plateNum = cursor.getString(cursor.getColumnIndex("plateNum"));
				car.status = cursor.getInt(cursor.getColumnIndex("status"));
				car.driverId = text(cursor.getString(cursor.getColumnIndex("driverId")));
				car.driverName = text(cursor.getString(cursor.getColumnIndex("driverName")));
				car.mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
				car.transitionId = text(cursor.getString(cursor.getColumnIndex("transitionId")));
				cars.add(car);
			}
		} finally {
			cursor.close();
		}
		return cars;
	}

	/**
	 * A hand-over done on this device: the car's status (3 accepted, 4 returned), its driver, the
	 * mileage typed and the transition id (empty after a return). A mileage that is no number
	 * leaves the kept one.
	 */
	public static void updateCarWhenTransition(String truckId, int status, String driverId, String driverName,
			String mileage, String transitionId) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("driverId", driverId);
		values.put("driverName", driverName);
		values.put("transitionId", transitionId);
		try {
			values.put("mileage", Double.parseDouble(mileage));
		} catch (Exception e) {
			e.printStackTrace();
		}
		DBHelper.getDB().update(TABLE, values, "truckId = ?", new String[]{truckId});
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
