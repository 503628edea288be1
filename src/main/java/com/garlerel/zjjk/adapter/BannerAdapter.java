/*
 * Supplies VerticalBannerView with its rows: getView inflates an empty row and setItem fills it
 * with a headline and a click that opens the item's url with ACTION_VIEW.
 */
package com.garlerel.zjjk.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.HomeNewsBean;
import com.garlerel.zjjk.scrolllistview.BaseBannerAdapter;
import com.garlerel.zjjk.scrolllistview.VerticalBannerView;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.List;

/** Headlines for the finance home's VerticalBannerView; tapping one opens its page in the browser. */
public class BannerAdapter extends BaseBannerAdapter<HomeNewsBean> {

	public BannerAdapter(List<HomeNewsBean> data) {
		super(data);
	}

	@Override
	public View getView(VerticalBannerView parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_news, parent, false);
	}

	@Override
	public void setItem(final View view, final HomeNewsBean item) {
		TextView title = (TextView) view.findViewById(R.id.txt_banner_title);
		title.setText(item.title);
		// A new listener each bind replaces the old one, so a reused view opens its current item.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
				} catch (Exception e) {
					ToastUtil.showToast("未找到浏览器");
				}
			}
		});
	}
}
