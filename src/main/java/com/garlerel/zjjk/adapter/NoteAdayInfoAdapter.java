/*
 * Each row is built from days[i] and notesPerDay[i], so both lists must stay aligned by index. The
 * header shows the date and the day's income, spending and balance; below it, one child view per
 * note is rebuilt each bind, signed and coloured by its type. Taps on a note go to the listener,
 * if one is set.
 */
package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.Note;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.util.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * One row a day: the day's date and totals, then each of its notes (notesPerDay at the same
 * index); a tap on a note reports it to the listener.
 */
public class NoteAdayInfoAdapter extends BaseAdapter {

	/**
	 * Called with the Note whose child view was tapped.
	 */
	public interface OnNoteItemClickListener {
		void onNoteItemClick(Note note);
	}

	private final Context context;
	private final List<NoteAdayInfo> days;
	/**
	 * notesPerDay.get(i) holds the notes of days.get(i); it may be shorter than days.
	 */
	private final List<List<Note>> notesPerDay;
	private final OnNoteItemClickListener listener;

	public NoteAdayInfoAdapter(Context context, List<NoteAdayInfo> days, List<List<Note>> notesPerDay,
			OnNoteItemClickListener listener) {
		this.context = context;
		this.days = days;
		this.notesPerDay = notesPerDay;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = convertView != null ? convertView : inflater.inflate(R.layout.item_note_aday_info, parent, false);
		NoteAdayInfo day = days.get(position);
		((TextView) view.findViewById(R.id.note_day_date)).setText(DateUtil.convertLongTime2Str(day.getTime(), DateUtil.PATTERN_6));
		((TextView) view.findViewById(R.id.note_day_income)).setText("收入:￥" + formatMoney(day.getIncome()));
		((TextView) view.findViewById(R.id.note_day_expend)).setText("支出:￥" + formatMoney(day.getExpend()));
		((TextView) view.findViewById(R.id.note_day_balance)).setText("结余:￥" + formatMoney(day.getBalance()));

		LinearLayout notesLL = (LinearLayout) view.findViewById(R.id.note_day_notes);
		// A recycled row still holds the notes of its earlier day, so they are removed before this
		// day's are added.
		notesLL.removeAllViews();
		// A position past the end of notesPerDay, or a null entry, shows the day with no notes.
		List<Note> notes = position < notesPerDay.size() ? notesPerDay.get(position) : null;
		if (notes != null) {
			for (final Note note : notes) {
				// Inflated against notesLL for its layout params, then added at the end of the
				// loop.
				View noteView = inflater.inflate(R.layout.item_note, notesLL, false);
				((TextView) noteView.findViewById(R.id.note_item_category)).setText(note.getMoneyDetialType());
				TextView detailsTV = (TextView) noteView.findViewById(R.id.note_item_details);
				detailsTV.setText(note.getDetails());
				// INVISIBLE, not GONE, so empty details still take their space in the row.
				detailsTV.setVisibility(TextUtils.isEmpty(note.getDetails()) ? View.INVISIBLE : View.VISIBLE);
				TextView moneyTV = (TextView) noteView.findViewById(R.id.note_item_money);
				// moneyType 1 is income and any other value spending: type 1 with 25.5 shows +25.5
				// in the income colour, type 2 with 30 shows -30.
				boolean income = note.getMoneyType() == 1;
				moneyTV.setText((income ? "+" : "-") + formatMoney(note.getMoney()));
				moneyTV.setTextColor(context.getResources().getColor(income ? R.color.note_income : R.color.note_expend));
				noteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener a tap does nothing.
						if (listener != null) {
							listener.onNoteItemClick(note);
						}
					}
				});
				notesLL.addView(noteView);
			}
		}
		return view;
	}

	/** An amount with at most two decimals and no trailing zeros: 12.5, 30, 0.3. */
	static String formatMoney(double money) {
		// A new formatter is built each call; 1.999 shows as 2.
		return new DecimalFormat("0.##").format(money);
	}
}
