/*
 * Feeds an animated expandable list with a year's ledger totals from two lists held by reference:
 * months gives one group per month, and daysPerMonth.get(i) gives the day rows of group i. Group
 * rows show the month number, an arrow that follows the expanded state, and the month's income,
 * expense and balance formatted by NoteAdayInfoAdapter.formatMoney. Child rows show the day's date
 * and the same three totals. A tap on a child row hands that day to the listener.
 */
package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.bean.NoteAmonthInfo;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.view.AnimatedExpandableListView;

import java.util.List;

/**
 * A year's notes: the months as groups with their totals, each month's days (children at the
 * same index) as children; a tap on a day reports it to the listener.
 */
public class NoteAyearExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	/**
	 * Receives the day whose row was tapped; the adapter accepts a null listener, and taps then do
	 * nothing.
	 */
	public interface OnNoteAdayItemClickListener {
		void onNoteAdayItemClick(NoteAdayInfo info);
	}

	private final Context context;
	private final List<NoteAmonthInfo> months;
	/**
	 * Index i holds the days of months.get(i); this list may be shorter than months.
	 */
	private final List<List<NoteAdayInfo>> daysPerMonth;
	private final OnNoteAdayItemClickListener listener;

	public NoteAyearExpandableListAdapter(Context context, List<NoteAmonthInfo> months,
			List<List<NoteAdayInfo>> daysPerMonth, OnNoteAdayItemClickListener listener) {
		this.context = context;
		this.months = months;
		this.daysPerMonth = daysPerMonth;
		this.listener = listener;
	}

	@Override
	public int getGroupCount() {
		return months.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return months.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// A group with no entry in daysPerMonth has no children: with 12 months and 11 day lists,
		// group 11 reports 0.
		return groupPosition < daysPerMonth.size() ? daysPerMonth.get(groupPosition).size() : 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return daysPerMonth.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a new one is inflated against parent with attachToRoot
		// false, so it gets the parent's layout params but is not added to it here.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_note_amonth, parent, false);
		NoteAmonthInfo month = months.get(groupPosition);
		((TextView) view.findViewById(R.id.note_month_name)).setText(month.getMonth() + "月");
		((TextView) view.findViewById(R.id.note_month_arrow)).setText(isExpanded ? "▼" : "▶");
		((TextView) view.findViewById(R.id.note_month_income)).setText("收入:￥" + NoteAdayInfoAdapter.formatMoney(month.getIncome()));
		((TextView) view.findViewById(R.id.note_month_expend)).setText("支出:￥" + NoteAdayInfoAdapter.formatMoney(month.getExpend()));
		((TextView) view.findViewById(R.id.note_month_balance)).setText("结余:￥" + NoteAdayInfoAdapter.formatMoney(month.getBalance()));
		return view;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_note_aday_brief, parent, false);
		// Final so the click listener below can capture it; the listener is replaced on every
		// bind, so a recycled row reports the day it shows now, not the day it was first bound to.
		final NoteAdayInfo day = daysPerMonth.get(groupPosition).get(childPosition);
		((TextView) view.findViewById(R.id.note_brief_date)).setText(DateUtil.convertLongTime2Str(day.getTime(), DateUtil.PATTERN_6));
		((TextView) view.findViewById(R.id.note_brief_income)).setText("收入:￥" + NoteAdayInfoAdapter.formatMoney(day.getIncome()));
		((TextView) view.findViewById(R.id.note_brief_expend)).setText("支出:￥" + NoteAdayInfoAdapter.formatMoney(day.getExpend()));
		((TextView) view.findViewById(R.id.note_brief_balance)).setText("结余:￥" + NoteAdayInfoAdapter.formatMoney(day.getBalance()));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null, as the constructor does not check it.
				if (listener != null) {
					listener.onNoteAdayItemClick(day);
				}
			}
		});
		return view;
	}
}
