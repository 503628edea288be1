/*
 * Checks the ledger screens under Robolectric by starting activities through TestSupport.Screens,
 * clicking their views and reading back their text and toasts. Notes are seeded straight into
 * NoteTable with addNote, using dates built by day() and today(). The later tests call the
 * NoteTable queries directly, which fixes the sums, groupings and orderings the screens rely on.
 * Screens started in a test stay alive until the @After method destroys them. That is why a screen
 * lower in the stack can be checked again after a later screen saves.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.activity.Act_Note;
import com.garlerel.zjjk.activity.Act_NoteAdd;
import com.garlerel.zjjk.activity.Act_NoteDetails;
import com.garlerel.zjjk.activity.Act_NoteYearDetails;
import com.garlerel.zjjk.bean.Note;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.bean.NoteAmonthInfo;
import com.garlerel.zjjk.db.NoteTable;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.DisplayUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.garlerel.zjjk.TestSupport.clickButton;
import static com.garlerel.zjjk.TestSupport.idle;
import static com.garlerel.zjjk.TestSupport.next;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ledger: its five jobs through the screens, then the table rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {

	/**
	 * JUnit builds a fresh instance for each test, so each test begins with a new, empty Screens.
	 */
	private final TestSupport.Screens screens = new TestSupport.Screens();

	@After
	public void destroyScreens() {
		// Runs after every test, including failed ones.
		screens.destroyAll();
	}

	// ---- jobs ----

	@Test
	public void homeShowsTodayWeekAndMonthAndRefreshesWhenANoteIsSaved() {
		Act_MeetCar home = start(Act_MeetCar.class, new Intent());
		home.findViewById(R.id.meetCarNoteBtn).performClick();
		long today = today();
		addNote(today, 200, 1, "工资");
		addNote(today, 50, 0, "餐费");
		// The note from the previous year, 999, appears in none of the figures checked below; the
		// balance is 200 − 50 = 150.
		addNote(DateUtil.convertStrTime2Long((DateUtil.getCurYear() - 1) + "-06-01", DateUtil.PATTERN_1), 999, 0, "住宿");

		Act_Note note = start(Act_Note.class, next(home, Act_Note.class));
		assertEquals("我的记账本", text(note, R.id.title_tv));
		assertEquals("收入:￥200.0", text(note, R.id.today_income));
		assertEquals("支出:￥50.0", text(note, R.id.today_expend));
		assertEquals("收入:￥200.0", text(note, R.id.week_income));
		assertEquals("支出:￥50.0", text(note, R.id.month_expend));
		assertEquals("余        额:  ￥150.0", text(note, R.id.balance_all));
		// The expected bar height is 0.25 of 100dp converted to pixels, cast to int like a layout
		// size.
		assertEquals((int) (DisplayUtil.dip2px(100) * 0.25f), note.findViewById(R.id.note_histogram).getLayoutParams().height);

		note.findViewById(R.id.note_add_btn).performClick();
		Act_NoteAdd add = start(Act_NoteAdd.class, next(note, Act_NoteAdd.class));
		// Saves a 30 expense in category position 1, then checks the note screen underneath again
		// without restarting it: today's expense becomes 50 + 30 = 80.
		fillAndSave(add, "30", 0, 1, "");

		assertEquals("支出:￥80.0", text(note, R.id.today_expend));
		assertEquals("支出总额:  ￥80.0", text(note, R.id.expend_all));
	}

	/**
	 * Fields are checked in the order money, money type, category, time. Each earlier field must
	 * hold a valid value before the next one can be the one that shakes.
	 */
	@Test
	public void addNoteShakesEachMissingFieldRefusesZeroAndClearsAfterSaving() {
		Act_NoteAdd add = start(Act_NoteAdd.class, new Intent());
		assertEquals("记一笔", text(add, R.id.title_tv));
		assertEquals(DateUtil.getTodayTime(DateUtil.PATTERN_1), text(add, R.id.add_time));

		// An empty amount shakes first. The amount "0" then also shakes and shows the toast
		// checked below.
		assertShakenOnSave(add, R.id.add_money);
		((TextView) add.findViewById(R.id.add_money)).setText("0");
		assertShakenOnSave(add, R.id.add_money);
		assertEquals("金额不能小于0", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.add_money)).setText("12.5");
		assertShakenOnSave(add, R.id.add_moneytype);
		pick(add, R.id.add_moneytype, 1);
		assertEquals("收入", text(add, R.id.add_moneytype));
		assertShakenOnSave(add, R.id.add_type);
		pick(add, R.id.add_type, 1);
		assertEquals("奖金", text(add, R.id.add_type));
		((TextView) add.findViewById(R.id.add_time)).setText("");
		assertShakenOnSave(add, R.id.add_time);
		add.findViewById(R.id.add_time).performClick();
		clickButton(ShadowDialog.getLatestDialog(), "确定");
		((TextView) add.findViewById(R.id.add_details)).setText("安全奖");
		add.findViewById(R.id.add_save_btn).performClick();

		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals("", text(add, R.id.add_money));
		// The money type resets to the text at position 0, not to an empty field.
		assertEquals("支出", text(add, R.id.add_moneytype));
		assertEquals("", text(add, R.id.add_type));
		assertEquals(DateUtil.getTodayTime(DateUtil.PATTERN_1), text(add, R.id.add_time));
		assertEquals("", text(add, R.id.add_details));
		List<Note> saved = NoteTable.getTodayNote(today());
		assertEquals(1, saved.size());
		assertEquals(12.5, saved.get(0).money, 0);
		assertEquals(1, saved.get(0).moneyType);
		assertEquals("奖金", saved.get(0).moneyDetialType);
		assertEquals("安全奖", saved.get(0).details);
	}

	@Test
	public void addNoteShakesAnAmountThatIsNoNumber() {
		Act_NoteAdd add = start(Act_NoteAdd.class, new Intent());
		((TextView) add.findViewById(R.id.add_money)).setText(".");
		// "." gets past the empty check but is no number, so the amount field shakes and nothing
		// is saved.
		assertShakenOnSave(add, R.id.add_money);
	}

	@Test
	public void editingANoteFromADaysBillsSavesItAndTheListsShowIt() {
		addNote(today(), 30, 0, "餐费");
		Act_Note note = start(Act_Note.class, new Intent());
		note.findViewById(R.id.lay_today).performClick();
		Act_NoteDetails details = start(Act_NoteDetails.class, next(note, Act_NoteDetails.class));
		View noteRow = noteRows(details).getChildAt(0);
		// Expenses show with a minus sign and no decimals.
		assertEquals("-30", text(noteRow, R.id.note_item_money));

		noteRow.performClick();
		ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
		// Tapping a row starts the edit form for a result with request code 7.
		assertEquals(7, edit.requestCode);
		Act_NoteAdd add = start(Act_NoteAdd.class, edit.intent);
		assertEquals("记一笔(修改)", text(add, R.id.title_tv));
		assertEquals("支出", text(add, R.id.add_moneytype));
		assertEquals("餐费", text(add, R.id.add_type));
		// The stored double is shown as is, so 30 appears as "30.0".
		assertEquals("30.0", text(add, R.id.add_money));
		((TextView) add.findViewById(R.id.add_money)).setText("45");
		add.findViewById(R.id.add_save_btn).performClick();

		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Robolectric does not deliver the result by itself. It is fed back into the bills screen
		// here, and idle() lets it reload.
		shadowOf(details).receiveResult(edit.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("￥45.0", text(details, R.id.details_expend_all));
		assertEquals("-45", text(noteRows(details).getChildAt(0), R.id.note_item_money));
		// Editing updates the note in place, so today still holds one note.
		assertEquals(1, NoteTable.getTodayNote(today()).size());
		assertEquals("支出:￥45.0", text(note, R.id.today_expend));
	}

	@Test
	public void billsOfTodayWeekAndMonthShowTheirTotalsAndEachDaysNotes() {
		addNote(today(), 100, 1, "工资");
		addNote(today(), 20, 0, "餐费");
		// The prior-year note falls outside all three ranges, so every screen shows 100 income, 20
		// expense and 100 − 20 = 80 balance.
		addNote(DateUtil.convertStrTime2Long((DateUtil.getCurYear() - 1) + "-06-01", DateUtil.PATTERN_1), 999, 1, "奖金");
		Act_Note note = start(Act_Note.class, new Intent());
		String[] week = DateUtil.getWeek();
		// Today is a range from one day to the same day. The week comes from the two date strings
		// of getWeek, and the month from the current year and the month part of getNowDate.
		long[][] ranges = {{today(), today()},
				{DateUtil.convertStrTime2Long(week[0], DateUtil.PATTERN_1), DateUtil.convertStrTime2Long(week[1], DateUtil.PATTERN_1)},
				DateUtil.getMonthStartAndEndLong(DateUtil.getCurYear(), Integer.parseInt(DateUtil.getNowDate()[1]))};
		int[] tiles = {R.id.lay_today, R.id.lay_week, R.id.lay_month};
		String[] titles = {"今日账单", "本周账单", "本月账单"};

		for (int i = 0; i < 3; i++) {
			note.findViewById(tiles[i]).performClick();
			Intent intent = next(note, Act_NoteDetails.class);
			// The type extra is 1, 2 or 3 following the tile order today, week, month.
			assertEquals(i + 1, intent.getIntExtra("type", 0));
			assertEquals(ranges[i][0], intent.getLongArrayExtra("time")[0]);
			assertEquals(ranges[i][1], intent.getLongArrayExtra("time")[1]);
			Act_NoteDetails details = start(Act_NoteDetails.class, intent);
			assertEquals(titles[i], text(details, R.id.title_tv));
			assertEquals("￥100.0", text(details, R.id.details_income_all));
			assertEquals("￥20.0", text(details, R.id.details_expend_all));
			assertEquals("￥80.0", text(details, R.id.details_balance_all));
			ListView list = (ListView) details.findViewById(R.id.noteLV);
			assertEquals(1, list.getAdapter().getCount());
			// A null convertView makes the adapter build a fresh day row, unattached to the list.
			View day = list.getAdapter().getView(0, null, list);
			assertEquals(DateUtil.getTodayTime(DateUtil.PATTERN_6), text(day, R.id.note_day_date));
			// The day's balance shows without decimals.
			assertEquals("结余:￥80", text(day, R.id.note_day_balance));
			assertEquals(2, ((ViewGroup) day.findViewById(R.id.note_day_notes)).getChildCount());
		}
	}

	@Test
	public void billsOfAnUnknownKindSayTheDataIsWrongAndClose() {
		// Type 9 is none of the kinds the bills screen knows, so it shows a toast and finishes.
		Intent intent = new Intent().putExtra("time", new long[]{today(), today()}).putExtra("type", 9);
		Act_NoteDetails details = start(Act_NoteDetails.class, intent);
		assertEquals("应用数据出错", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
	}

	@Test
	public void yearDetailsWithoutNotesSayThereIsNoHistory() {
		Act_NoteYearDetails year = start(Act_NoteYearDetails.class, new Intent());
		assertEquals(DateUtil.getCurYear() + "年流水账", text(year, R.id.title_tv));
		year.findViewById(R.id.right_btn).performClick();
		assertEquals("暂无历史账单记录", ShadowToast.getTextOfLatestToast());
		// With no notes, the year button shows no chooser popup.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals(View.VISIBLE, year.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void yearDetailsShowMonthsThatOpenToDaysAndTheYearChooser() {
		addNote(day("2022-08-15"), 70, 0, "住宿");
		addNote(day("2023-03-05"), 100, 1, "工资");
		addNote(day("2023-03-31"), 10, 0, "烟钱");
		addNote(day("2023-04-01"), 50, 1, "补贴");
		Act_Note note = start(Act_Note.class, new Intent());
		note.findViewById(R.id.right_btn).performClick();
		Act_NoteYearDetails year = start(Act_NoteYearDetails.class, next(note, Act_NoteYearDetails.class));
		// With notes present, the title shows 2023, the year of the latest note, not the current
		// year seen with no notes. Income is 100 + 50 = 150, and the balance leaves out the 2022
		// note: 150 − 10 = 140.
		assertEquals("2023年流水账", text(year, R.id.title_tv));
		assertEquals("￥150.0", text(year, R.id.details_income_all));
		assertEquals("￥140.0", text(year, R.id.details_balance_all));

		ExpandableListView months = (ExpandableListView) year.findViewById(R.id.noteELV);
		assertEquals(2, months.getExpandableListAdapter().getGroupCount());
		View march = months.getChildAt(1);
		assertEquals("3月", text(march, R.id.note_month_name));
		months.performItemClick(march, 1, months.getItemIdAtPosition(1));
		// Runs the main looper forward a second so the posted expand work finishes before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(months.isGroupExpanded(1));
		// March holds two days, 03-05 and 03-31.
		assertEquals(2, months.getExpandableListAdapter().getChildrenCount(1));
		// March is flat row 1 and its children follow it newest first, so row 2 is 03-31.
		View lastOfMarch = months.getChildAt(2);
		assertEquals("2023.03.31", text(lastOfMarch, R.id.note_brief_date));
		lastOfMarch.performClick();
		Intent dayIntent = next(year, Act_NoteDetails.class);
		assertEquals(Act_NoteDetails.TYPE_SOME_DAY, dayIntent.getIntExtra("type", 0));
		Act_NoteDetails details = start(Act_NoteDetails.class, dayIntent);
		assertEquals("账单2023.03.31", text(details, R.id.title_tv));
		assertEquals("￥10.0", text(details, R.id.details_expend_all));
		// Tapping the expanded March header again collapses it.
		months.performItemClick(months.getChildAt(1), 1, months.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(months.isGroupExpanded(1));

		year.findViewById(R.id.right_btn).performClick();
		PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(chooser.isShowing());
		ListView years = (ListView) chooser.getContentView().findViewById(R.id.simpleTextLV);
		// The chooser lists 2022 and 2023, earliest first.
		assertEquals(2, years.getAdapter().getCount());
		assertEquals("2022", years.getAdapter().getItem(0));
		// Picking a year closes the popup and reloads the screen for 2022: expense 70 in a single
		// month.
		shadowOf(years).performItemClick(0);
		assertFalse(chooser.isShowing());
		assertEquals("2022年流水账", text(year, R.id.title_tv));
		assertEquals("￥70.0", text(year, R.id.details_expend_all));
		assertEquals(1, months.getExpandableListAdapter().getGroupCount());
	}

	// ---- rules ----

	@Test
	public void rangeSumsIncludeBothEndDays() {
		addNote(day("2023-03-05"), 100, 1, "工资");
		addNote(day("2023-03-05"), 30, 0, "餐费");
		addNote(day("2023-03-31"), 10.5, 0, "烟钱");
		addNote(day("2023-04-01"), 50, 1, "补贴");

		// The range from 03-05 to 03-31 sums 30 + 10.5 = 40.5, so both end days count.
		assertEquals(40.5f, NoteTable.getMoneyByMoneyType(day("2023-03-05"), day("2023-03-31"), 0), 0);
		// A range whose start and end are the same day still holds that day's notes.
		assertEquals(100f, NoteTable.getMoneyByMoneyType(day("2023-03-05"), day("2023-03-05"), 1), 0);
		// Only the days strictly between the two dates, none of which have notes, so the sum is 0.
		assertEquals(0f, NoteTable.getMoneyByMoneyType(day("2023-03-06"), day("2023-03-30"), 0), 0);
		long[] march = DateUtil.getMonthStartAndEndLong(2023, 3);
		// The March range leaves out the April 1 income of 50.
		assertEquals(100f, NoteTable.getMoneyByMoneyType(march[0], march[1], 1), 0);
		long[] year = DateUtil.getYearStartAndEndLong(2023);
		// The 2023 range holds 100 + 50 = 150 income.
		assertEquals(150f, NoteTable.getMoneyByMoneyType(year[0], year[1], 1), 0);
	}

	@Test
	public void notesAreGroupedByDayAndByMonthNewestFirst() {
		addNote(day("2023-03-05"), 100, 1, "工资");
		addNote(day("2023-03-05"), 30, 0, "餐费");
		addNote(day("2023-03-31"), 10, 0, "烟钱");
		addNote(day("2023-04-01"), 50, 1, "补贴");
		addNote(day("2024-01-01"), 7, 1, "奖金");

		// From 03-01 to 04-01 only 03-05, 03-31 and 04-01 have notes, newest first; the 2024 note
		// is outside.
		List<NoteAdayInfo> days = NoteTable.getDayMoneyCountByTime(day("2023-03-01"), day("2023-04-01"));
		assertEquals(3, days.size());
		assertEquals(day("2023-04-01"), days.get(0).getTime());
		assertEquals(day("2023-03-31"), days.get(1).getTime());
		assertEquals(10, days.get(1).getExpend(), 0);
		assertEquals(day("2023-03-05"), days.get(2).getTime());
		assertEquals(100, days.get(2).getIncome(), 0);
		// 03-05 balance is 100 − 30 = 70.
		assertEquals(70, days.get(2).getBalance(), 0);
		assertEquals(2, NoteTable.getTodayNote(day("2023-03-05")).size());

		// 2023 gives April then March. March's expense is 30 + 10 = 40, and the 2024 note is left
		// out.
		List<NoteAmonthInfo> months = NoteTable.getEveryMonthCollect(2023);
		assertEquals(2, months.size());
		assertEquals(4, months.get(0).getMonth());
		assertEquals(3, months.get(1).getMonth());
		assertEquals(100, months.get(1).getIncome(), 0);
		assertEquals(40, months.get(1).getExpend(), 0);
	}

	@Test
	public void yearsWithNotesAreGivenAsLatestThenEarliestTime() {
		// An empty table gives 0 in both slots.
		assertEquals(0, NoteTable.getMinAndMaxYearOfHavingNote()[0]);
		assertEquals(0, NoteTable.getMinAndMaxYearOfHavingNote()[1]);
		addNote(day("2023-03-05"), 100, 1, "工资");
		addNote(day("2021-12-31"), 5, 0, "烟钱");
		addNote(day("2022-06-01"), 5, 0, "烟钱");

		long[] time = NoteTable.getMinAndMaxYearOfHavingNote();
		// Slot 0 holds the latest note's time and slot 1 the earliest, whatever order the notes
		// were added in.
		assertEquals(day("2023-03-05"), time[0]);
		assertEquals(day("2021-12-31"), time[1]);
	}

	// ---- helpers ----

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// Idles the main looper so the screen's posted work has run before any assertion reads it.
		T activity = screens.start(screen, intent);
		idle();
		return activity;
	}

	/** Fills the add form through its pickers (type and category by position) and saves. */
	private static void fillAndSave(Act_NoteAdd add, String money, int type, int category, String remark) {
		((TextView) add.findViewById(R.id.add_money)).setText(money);
		// Type and category are picked by list position, so their meaning depends on the order of
		// the picker lists.
		pick(add, R.id.add_moneytype, type);
		pick(add, R.id.add_type, category);
		((TextView) add.findViewById(R.id.add_details)).setText(remark);
		add.findViewById(R.id.add_save_btn).performClick();
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the field and picks the row at the position in the list dialog it opens. */
	private static void pick(Activity activity, int field, int position) {
		// The field's click must open a list dialog; picking a row must dismiss it.
		activity.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf((ListView) dialog.findViewById(R.id.simpleTextLV)).performItemClick(position);
		assertFalse(dialog.isShowing());
	}

	private static void assertShakenOnSave(Activity add, int field) {
		View view = add.findViewById(field);
		// Clears any animation left by an earlier save, so only this click can satisfy the check.
		view.clearAnimation();
		add.findViewById(R.id.add_save_btn).performClick();
		assertNotNull(view.getAnimation());
		// Checks that nothing was saved for today, so it holds only before the first save of
		// today's note in a test.
		assertTrue(NoteTable.getTodayNote(today()).isEmpty());
	}

	/** The note rows of the first day in a bills screen. */
	private static ViewGroup noteRows(Act_NoteDetails details) {
		ListView list = (ListView) details.findViewById(R.id.noteLV);
		// getChildAt needs the list laid out, and child 0 is the first visible day row.
		return (ViewGroup) list.getChildAt(0).findViewById(R.id.note_day_notes);
	}

	private static void addNote(long time, double money, int moneyType, String category) {
		Note note = new Note();
		note.time = time;
		note.money = money;
		note.moneyType = moneyType;
		note.moneyDetialType = category;
		note.details = "";
		NoteTable.addNote(note);
	}

	private static long today() {
		// Today's date string is parsed back to a long, so it equals day() of the same date.
		return day(DateUtil.getTodayTime(DateUtil.PATTERN_1));
	}

	private static long day(String date) {
		return DateUtil.convertStrTime2Long(date, DateUtil.PATTERN_1);
	}
}
