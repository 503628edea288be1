package com.garlerel.zjjk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlerel.zjjk.bean.Note;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.bean.NoteAmonthInfo;
import com.garlerel.zjjk.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The personal ledger (user data). A note's time is the start of its day. A range given as
 * (start, end) covers every day from start's day to end's day, both included; (day, day) is one
 * day. Days and months come newest first, a day's notes last entered first.
 */
public class NoteTable {

	private static final String TABLE = "note";

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " time INTEGER NOT NULL, money REAL NOT NULL, moneyType INTEGER NOT NULL,"
				+ " moneyDetialType TEXT, details TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS note_time ON " + TABLE + " (time)");
	}

	/** Stores the note as a new row; the note's own id is neither read nor written. */
	public static void addNote(Note note) {
		db().insert(TABLE, null, values(note));
	}

	/** Overwrites the row of note.id with the note. */
	public static void updateNote(Note note) {
		db().update(TABLE, values(note), "id = ?", new String[]{String.valueOf(note.id)});
	}

	/** The sum of the money of one type (0 expense, 1 income) over the days of the range. */
	public static float getMoneyByMoneyType(long start, long end, int moneyType) {
		Cursor cursor = db().rawQuery("SELECT TOTAL(money) FROM " + TABLE
				+ " WHERE moneyType = ? AND time >= ? AND time < ?",
				new String[]{String.valueOf(moneyType), String.valueOf(dayStart(start)), String.valueOf(nextDayStart(end))});
		try {
			return cursor.moveToFirst() ? (float) cursor.getDouble(0) : 0f;
		} finally {
			cursor.close();
		}
	}

	/** Each day of the range that has notes, with its income and expense. */
	public static ArrayList<NoteAdayInfo> getDayMoneyCountByTime(long start, long end) {
		ArrayList<NoteAdayInfo> days = new ArrayList<NoteAdayInfo>();
		Cursor cursor = query(start, end);
		try {
			long day = 0;
			double income = 0, expend = 0;
			while (cursor.moveToNext()) {
				long rowDay = dayStart(cursor.getLong(0));
				if (!cursor.isFirst() && rowDay != day) {
					days.add(new NoteAdayInfo(day, income, expend));
					income = 0;
					expend = 0;
				}
				day = rowDay;
				if (cursor.getInt(2) == 1) {
					income += cursor.getDouble(1);
				} else {
					expend += cursor.getDouble(1);
				}
			}
			if (cursor.getCount() > 0) {
				days.add(new NoteAdayInfo(day, income, expend));
			}
		} finally {
			cursor.close();
		}
		return days;
	}

	/** The notes of the day that holds dayTime. */
	public static ArrayList<Note> getTodayNote(long dayTime) {
		ArrayList<Note> notes = new ArrayList<Note>();
		Cursor cursor = db().query(TABLE, new String[]{"id", "time", "money", "moneyType", "moneyDetialType", "details"},
				"time >= ? AND time < ?", new String[]{String.valueOf(dayStart(dayTime)), String.valueOf(nextDayStart(dayTime))},
				null, null, "id DESC");
		try {
			while (cursor.moveToNext()) {
				Note note = new Note();
				note.id = cursor.getInt(0);
				note.time = cursor.getLong(1);
				note.money = cursor.getDouble(2);
				note.moneyType = cursor.getInt(3);
				note.moneyDetialType = cursor.getString(4);
				note.details = cursor.getString(5);
				notes.add(note);
			}
		} finally {
			cursor.close();
		}
		return notes;
	}

	/**
	 * {latest note's time, earliest note's time}: Act_NoteYearDetails reads [0] as the max and [1]
	 * as the min. {0, 0} when there are no notes.
	 */
	public static long[] getMinAndMaxYearOfHavingNote() {
		Cursor cursor = db().rawQuery("SELECT COUNT(*), MAX(time), MIN(time) FROM " + TABLE, null);
		try {
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				return new long[]{cursor.getLong(1), cursor.getLong(2)};
			}
			return new long[]{0, 0};
		} finally {
			cursor.close();
		}
	}

	/** Each month of the year that has notes, with its income and expense. */
	public static ArrayList<NoteAmonthInfo> getEveryMonthCollect(int year) {
		ArrayList<NoteAmonthInfo> months = new ArrayList<NoteAmonthInfo>();
		long[] range = DateUtil.getYearStartAndEndLong(year);
		Cursor cursor = query(range[0], range[1]);
		try {
			Calendar calendar = Calendar.getInstance();
			int month = 0;
			double income = 0, expend = 0;
			while (cursor.moveToNext()) {
				calendar.setTimeInMillis(cursor.getLong(0));
				int rowMonth = calendar.get(Calendar.MONTH) + 1;
				if (!cursor.isFirst() && rowMonth != month) {
					months.add(new NoteAmonthInfo(year, month, income, expend));
					income = 0;
					expend = 0;
				}
				month = rowMonth;
				if (cursor.getInt(2) == 1) {
					income += cursor.getDouble(1);
				} else {
					expend += cursor.getDouble(1);
				}
			}
			if (cursor.getCount() > 0) {
				months.add(new NoteAmonthInfo(year, month, income, expend));
			}
		} finally {
			cursor.close();
		}
		return months;
	}

	/** time, money, moneyType of the notes of the range, newest first. */
	private static Cursor query(long start, long end) {
		return db().query(TABLE, new String[]{"time", "money", "moneyType"}, "time >= ? AND time < ?",
				new String[]{String.valueOf(dayStart(start)), String.valueOf(nextDayStart(end))}, null, null, "time DESC");
	}

	private static ContentValues values(Note note) {
		ContentValues values = new ContentValues();
		values.put("time", note.time);
		values.put("money", note.money);
		values.put("moneyType", note.moneyType);
		values.put("moneyDetialType", note.moneyDetialType);
		values.put("details", note.details);
		return values;
	}

	private static long dayStart(long time) {
		return DateUtil.getDayStart(time).getTimeInMillis();
	}

	private static long nextDayStart(long time) {
		Calendar calendar = DateUtil.getDayStart(time);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	private static SQLiteDatabase db() {
		return DBHelper.getDB();
	}
}
