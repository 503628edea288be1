/*
 * Binds a tally's cargo lines to item_tallying_detail rows, one per TallyingDetail in the caller's
 * list, which is held by reference. Each row shows the cargo name, a count-and-weight line, the
 * remark only when there is one, and the number of photos. A null list counts as empty.
 */
package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.TallyingDetail;

import java.util.ArrayList;

/**
 * The rows of a tally's cargo details, from the caller's list (which it changes in place): name,
 * count and weight, remark, and how many photos. Clicks are the caller's.
 */
public class TallyingDetailAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<TallyingDetail> details;

	public TallyingDetailAdapter(Context context, ArrayList<TallyingDetail> details) {
		this.context = context;
		this.details = details;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return details == null ? 0 : details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; otherwise the layout is inflated without a parent.
		View view = convertView != null ? convertView : View.inflate(context, R.layout.item_tallying_detail, null);
		TallyingDetail detail = details.get(position);
		((TextView) view.findViewById(R.id.cargoNameTV)).setText(detail.cargoName);
		StringBuilder amount = new StringBuilder();
		// A missing count shows as a dash: count "" and weight "120" give "-件 / 120kg", and count
		// "3" with no weight gives "3件".
		amount.append(TextUtils.isEmpty(detail.cargoCount) ? "-" : detail.cargoCount).append("件");
		if (!TextUtils.isEmpty(detail.cargoWeight)) {
			amount.append(" / ").append(detail.cargoWeight).append("kg");
		}
		((TextView) view.findViewById(R.id.cargoAmountTV)).setText(amount);
		TextView remarkTV = (TextView) view.findViewById(R.id.cargoRemarkTV);
		remarkTV.setText(detail.remark);
		// Visibility is set in both directions because a recycled row may still carry the previous
		// row's state.
		remarkTV.setVisibility(TextUtils.isEmpty(detail.remark) ? View.GONE : View.VISIBLE);
		// A null photo list counts as 0 photos.
		int pics = detail.cargoPics == null ? 0 : detail.cargoPics.size();
		((TextView) view.findViewById(R.id.cargoPicsTV)).setText("照片" + pics + "张");
		return view;
	}
}
