/*
 * Shows a list of records loaded with request 36 when the screen is created and on each
 * pull-to-refresh; the "list" array of the response is parsed into BranchModel rows. Each row
 * shows contact and container details, lets the user dial the contact, and has a button that sends
 * request 19 with that row's job id, id, coordinates and address; success closes the screen. A
 * static field holds the live instance so other code can reach it.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.sortnetwork.util.JSONHelper;
import com.garlerel.zjjk.bean.BranchModel;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Act_DotList extends Act_Base implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Holds the most recently created instance, until it is destroyed, so code outside this screen
	 * can reach it.
	 */
	public static Act_DotList instance;
	private ListView listview;
	private SwipeRefreshLayout swipeLayout;
	private BranchAdapter adapter;
	/**
	 * The adapter holds this same list object, so clearing it, refilling it and calling
	 * notifyDataSetChanged updates the ListView.
	 */
	private List<BranchModel> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_api_zoom_button_view);
		// Cleared in onDestroy only if it still points to this instance, so destroying an older
		// screen never clears a newer one.
		instance = this;
		initHttpCallbackHandler();
		initView();
		list = new ArrayList<BranchModel>();
		adapter = new BranchAdapter(list);
		listview.setAdapter(adapter);
		// The first load goes through the refresh handler without a swipe gesture.
		onRefresh();
	}

	private void initView() {
		((TextView) findViewById(com.antong.truckmarket.R.id.title_tv)).setText("加挂列表");
		listview = (ListView) findViewById(com.antong.truckmarket.R.id.listview);
		swipeLayout = (SwipeRefreshLayout) findViewById(com.antong.truckmarket.R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);
		findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		Button right_btn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		right_btn.setBackground(null);
		// The right button is hidden and its click handler does nothing.
		right_btn.setVisibility(View.GONE);
		right_btn.setText("地图");
		right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		RequestHttp.getMyTrailersAction(defaultCallbackHandler);
	}
	
	@Override
	protected void onRequestStarted(int functionId) {
		// Every request shows this dialog, refreshes included; onRequestAbsolutelyCompleted stops
		// both the dialog and the refresh spinner.
		showLoadingDialog("正在提交");
	}
	
	@Override
	protected void onRequestAbsolutelyCompleted(int functionId) {
		swipeLayout.setRefreshing(false);
		dismissLoadingDialog();
	}

	@Override
	protected void onFinishedSucceed(int what, Object msgObj) {
		switch (what) {
		case 36: // 加挂列表
			// A null result, a parse error or a null list from the parser leaves the shown rows
			// unchanged; only a parse error shows a toast.
			if(msgObj!=null){
				try {
					JSONObject obj = new JSONObject(msgObj.toString());
					JSONArray listArr = obj.getJSONArray("list");
					ArrayList<BranchModel> dataList = JSONHelper.parseArrayList(listArr, BranchModel.class);
					if (dataList != null) {
						list.clear();
						list.addAll(dataList);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast("数据格式异常", Toast.LENGTH_SHORT);
				}
			}
			break;
		// A successful add request closes the screen before the toast shows.
		case 19: // 加挂
			finish();
			ToastUtil.showToast("加挂成功",Toast.LENGTH_SHORT);
			break;
		}
	}
	
	

	class BranchAdapter extends BaseAdapter {
		private List<BranchModel> data;

		public BranchAdapter(List<BranchModel> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			ViewCache viewCache = null;
			// Holder pattern: views are inflated and looked up once, then kept in the row's tag
			// for reuse when the row is recycled.
			if (convertView == null) {
				convertView = LayoutInflater.from(Act_DotList.this).inflate(
						com.antong.truckmarket.R.layout.item_dot, null);
				viewCache = new ViewCache();
				viewCache.txt_no = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_no);
				viewCache.submitBtn = (Button) convertView
						.findViewById(com.antong.truckmarket.R.id.submitBtn);
				viewCache.txt_address = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_address);
				viewCache.txt_name = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_name);
				viewCache.txt_phone = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_phone);
				viewCache.txt_box_no = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_box_no);
				viewCache.txt_trailer_no = (TextView) convertView
						.findViewById(com.antong.truckmarket.R.id.txt_trailer_no);
				viewCache.submitBtn = (Button) convertView
						.findViewById(com.antong.truckmarket.R.id.submitBtn);
				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) convertView.getTag();
			}

			final BranchModel item = data.get(position);
			if (item != null) {
				viewCache.txt_name.setText(item.contactMan);
				viewCache.txt_phone.setText(item.contactPhone);
				viewCache.txt_no.setText(item.billNo);
				viewCache.txt_trailer_no.setText(item.tailerno);
				viewCache.txt_box_no.setText(item.containerNo);
				viewCache.txt_address.setText(item.address);
				// Listeners are set again on every bind so that a recycled row acts on its current
				// item, held in the final local.
				viewCache.txt_phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// ACTION_DIAL only opens the dialer with the number filled in; if no
							// app can handle it, the exception is caught and a toast shows.
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + item.contactPhone));// item.contactPhone是字符类型电话号码
							startActivity(intent);
						} catch (Exception e) {
							ToastUtil.showToast("未找到拨号应用！",
									Toast.LENGTH_SHORT);
						}
					}
				});
				viewCache.submitBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Longitude and latitude are turned into strings by concatenating them
						// with an empty string.
						RequestHttp.addTrailer(defaultCallbackHandler, item.jobId, item.id, item.longitude+"",item.latitude+"",item.address);
					}
				});
			}
			return convertView;
		}

		private class ViewCache {
			TextView txt_no;
			TextView txt_name;
			TextView txt_phone;
			TextView txt_trailer_no;
			TextView txt_box_no;
			Button submitBtn;
			TextView txt_address;
		}
	}

}
