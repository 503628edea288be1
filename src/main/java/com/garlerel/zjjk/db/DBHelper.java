package com.garlerel.zjjk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlerel.zjjk.Declare;

/**
 * The app's one database (truckmarket.db), opened from Declare.context. Each table class creates
 * its own table in {@link #onCreate(SQLiteDatabase)}.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "truckmarket.db";
	private static final int DB_VERSION = 1;

	private static DBHelper instance;

	private final Context context;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/** The helper of Declare.context (made anew when the application context is another one, as in each test). */
	public static synchronized DBHelper getInstance() {
		if (instance != null && instance.context != Declare.context) {
			instance.close();
			instance = null;
		}
		if (instance == null) {
			instance = new DBHelper(Declare.context);
		}
		return instance;
	}

	/** The database to read and write. */
	public static SQLiteDatabase getDB() {
		return getInstance().getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CarTable.createTable(db);
		OilTable.createTable(db);
		TruckOrderTable.createTable(db);
		HistoryTruckOrderTable.createTable(db);
		RequestCacheTable.createTable(db);
		TallyingTable.createTable(db);
		NoteTable.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
