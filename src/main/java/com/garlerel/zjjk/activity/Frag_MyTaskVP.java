/*
 * Two pages of truck orders, each an OrderPage with its own view, list and adapter. loadOrders
 * fills both from the local tables; refresh asks the backend for changes since the stored query
 * time, and onFinishedSucceed writes them into the tables, stores the new time and reloads both
 * pages. The radio buttons and the pager drive each other through two listeners. The EventBus
 * subscriptions live from onCreateView to onDestroyView and reread the tables when other screens
 * change orders.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobType;
import com.garlerel.zjjk.bean.TruckOrder;
import com.garlerel.zjjk.bean.TruckOrderStatus;
import com.garlerel.zjjk.db.HistoryTruckOrderTable;
import com.garlerel.zjjk.db.TruckOrderTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.SPRequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * My tasks and history, two pages of truck orders. Both are kept in the order tables and brought
 * up to date from the backend by the orders changed since the last query time (SPRequestUtil); an
 * order still worked on goes to my tasks, one that is over to history. A row opens Act_JobList
 * with the order.
 */
public class Frag_MyTaskVP extends Frag_Base {

	private View rootView;
	private ViewPager viewPager;
	private RadioButton myTaskRbtn, historyRbtn;
	/**
	 * Index 0 is my tasks and 1 is history; the pager adapter, the radio listeners and the request
	 * hooks all use these indices.
	 */
	private final OrderPage[] pages = new OrderPage[2];
	/**
	 * The time sent with the latest request; onFinishedSucceed reads it to tell a whole list (0)
	 * from a list of changes.
	 */
	private long askedFrom;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_my_task_vp, container, false);
		// Must come before refresh, which sends its request through defaultCallbackHandler.
		initHttpCallbackHandler();
		// Builds the pages that loadOrders fills next, so stored orders show before the backend
		// answers.
		initView(inflater);
		loadOrders();
		EventBus.getDefault().register(this);
		refresh();
		return rootView;
	}

	private void initView(LayoutInflater inflater) {
		viewPager = (ViewPager) rootView.findViewById(R.id.task_vp);
		myTaskRbtn = (RadioButton) rootView.findViewById(R.id.task_my_rbtn);
		historyRbtn = (RadioButton) rootView.findViewById(R.id.task_history_rbtn);
		// The pages exist before the adapter is set, since instantiateItem reads them from the
		// array.
		pages[0] = new OrderPage(inflater, "暂无任务");
		pages[1] = new OrderPage(inflater, "暂无历史任务");
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity is the
				// test.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position].view);
				return pages[position].view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view; the OrderPage keeps it, so instantiateItem can add the
				// same view back later.
				container.removeView((View) object);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				(position == 0 ? myTaskRbtn : historyRbtn).setChecked(true);
			}
		});
		((RadioGroup) rootView.findViewById(R.id.task_rgp)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any id other than history selects my tasks.
						viewPager.setCurrentItem(checkedId == R.id.task_history_rbtn ? 1 : 0);
					}
				});
	}

	/** Shows my tasks and asks the backend for what changed (after an order was taken). */
	public void setCurrentItemZeroAndRefresh() {
		// Before onCreateView there is no pager, and the call does nothing, not even a refresh.
		if (viewPager != null) {
			viewPager.setCurrentItem(0);
			refresh();
		}
	}

	private void refresh() {
		// A stored time of 0 asks for the whole list, which onFinishedSucceed treats as a fresh
		// start.
		askedFrom = SPRequestUtil.getMyJobLastQueryTime();
		RequestHttp.getMyTruckOrders(defaultCallbackHandler, askedFrom);
	}

	private void loadOrders() {
		pages[0].setOrders(TruckOrderTable.getAll());
		pages[1].setOrders(HistoryTruckOrderTable.getAll());
	}

	@Override
	protected void onRequestStarted(int functionId) {
		// One request updates both pages, so both spinners run and stop together.
		pages[0].swipeLayout.setRefreshing(true);
		pages[1].swipeLayout.setRefreshing(true);
	}

	@Override
	protected void onRequestAbsolutelyCompleted(int functionId) {
		pages[0].swipeLayout.setRefreshing(false);
		pages[1].swipeLayout.setRefreshing(false);
	}

	@Override
	protected void onFinishedSucceed(int what, Object msgObj) {
		try {
			JSONObject data = new JSONObject(msgObj.toString());
			// A missing "list" or "queryTime" throws, lands in the catch as a parse error and
			// leaves the stored time as it was.
			JSONArray list = data.getJSONArray("list");
			if (askedFrom == 0) {
				// the driver's whole list: what was kept before (another account's) goes
				TruckOrderTable.deleteAll();
				HistoryTruckOrderTable.deleteAll();
			}
			for (int i = 0; i < list.length(); i++) {
				TruckOrder order = TruckOrder.fromJson(list.getJSONObject(i));
				// An order still active is written to my tasks; one that is over is taken out of
				// my tasks by mainJobId and written to history.
				if (TruckOrderStatus.fromValue(order.status).isActive()) {
					TruckOrderTable.update(order);
				} else {
					TruckOrderTable.deleteById(order.mainJobId);
					HistoryTruckOrderTable.update(order);
				}
			}
			// The backend's queryTime, not the device clock, is where the next refresh starts
			// from.
			SPRequestUtil.setMyJobLastQueryTime(data.getLong("queryTime"));
			loadOrders();
			// A null message shows no toast and only closes the dialog.
			showToastAndDismissLoadingDialog(null);
		} catch (Exception e) {
			e.printStackTrace();
			onFinishedParseErrored(what);
		}
	}

	@Subscriber(tag = "UPDATE_MY_TASK")
	private void receiveUpdateMyTask(TruckOrder truckOrder) {
		// The page is reread from the table rather than taken from the event.
		pages[0].setOrders(TruckOrderTable.getAll());
	}

	@Subscriber(tag = "UPDATE_HISTORY_TASK")
	private void receiveUpdateHistoryTask(boolean event) {
		// An order that is over left my tasks; the backend's change brings it into history.
		pages[0].setOrders(TruckOrderTable.getAll());
		refresh();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the register in onCreateView.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/** One page: a list of orders that pulls to refresh. */
	private class OrderPage implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
		final View view;
		final SwipeRefreshLayout swipeLayout;
		/**
		 * The same list object is handed to the adapter, so setOrders changes it in place and the
		 * adapter sees the new rows.
		 */
		final List<TruckOrder> orders = new ArrayList<TruckOrder>();
		final OrderAdapter adapter = new OrderAdapter(orders);

		OrderPage(LayoutInflater inflater, String emptyText) {
			// Inflated against the pager for its layout params but not attached; instantiateItem
			// attaches it.
			view = inflater.inflate(R.layout.page_task_list, viewPager, false);
			swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.task_swipe);
			swipeLayout.setOnRefreshListener(this);
			ListView listView = (ListView) view.findViewById(R.id.task_lv);
			TextView emptyTV = (TextView) view.findViewById(R.id.task_empty_tv);
			emptyTV.setText(emptyText);
			// The page's empty text shows whenever its list has no rows.
			listView.setEmptyView(emptyTV);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}

		void setOrders(List<TruckOrder> newOrders) {
			orders.clear();
			orders.addAll(newOrders);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onRefresh() {
			// A pull on either page refreshes both.
			refresh();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
			Intent intent = new Intent(getActivity(), Act_JobList.class);
			// The extra's key is TruckOrder's simple class name; putExtra takes the order as
			// Serializable or Parcelable.
			intent.putExtra(TruckOrder.class.getSimpleName(), orders.get(position));
			startActivity(intent);
		}
	}

	/** Rows of orders: number, status, assign time, plate and the types of its jobs. */
	private class OrderAdapter extends BaseAdapter {
		private final List<TruckOrder> orders;

		OrderAdapter(List<TruckOrder> orders) {
			this.orders = orders;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row has every field set again below, so no text from an earlier order
			// stays.
			View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_truck_order, parent, false);
			TruckOrder order = orders.get(position);
			((TextView) row.findViewById(R.id.item_order_no)).setText("运单号：" + order.mainJobId);
			((TextView) row.findViewById(R.id.item_order_status)).setText(
					TruckOrderStatus.fromValue(order.status).getStatusName());
			((TextView) row.findViewById(R.id.item_order_time)).setText("指派时间："
					+ DateUtil.convertDate2Str(new Date(order.assignTime), DateUtil.PATTERN_3));
			((TextView) row.findViewById(R.id.item_order_plate)).setText("执行车辆："
					+ (order.plateNum == null ? "" : order.plateNum));
			StringBuilder types = new StringBuilder();
			if (order.jobList != null) {
				for (Job job : order.jobList) {
					// Types are joined with " · " and the first gets no separator: two jobs give
					// "A · B"; a null jobList leaves just "任务：".
					types.append(types.length() > 0 ? " · " : "").append(JobType.fromValue(job.jobType).name);
				}
			}
			((TextView) row.findViewById(R.id.item_order_jobs)).setText("任务：" + types);
			return row;
		}
	}
}
