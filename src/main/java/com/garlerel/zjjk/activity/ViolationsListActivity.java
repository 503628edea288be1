/*
 * On create the current plate is read; with none or 未接车 no request is sent and the empty view says
 * to take a car first, else the backend is asked. onFinishedSucceed turns each item of "list" into
 * a map of four strings that SimpleAdapter binds by the FROM and TO pairs.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ArithUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 违章查询: the traffic violations of the car the driver holds now, from the backend.
 */
public class ViolationsListActivity extends Act_Base implements View.OnClickListener {

	/**
	 * FROM[i] is shown in TO[i], so both arrays keep the same order, and the keys match those put
	 * into each row.
	 */
	private static final String[] FROM = {"time", "reason", "detail", "state"};
	private static final int[] TO = {R.id.violation_time_tv, R.id.violation_reason_tv, R.id.violation_detail_tv,
			R.id.violation_state_tv};

	/**
	 * The list the adapter reads; it is refilled in place.
	 */
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private TextView emptyTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_violations_list);
		// Must come before getViolations, which answers through defaultCallbackHandler.
		initHttpCallbackHandler();
		((TextView) findViewById(R.id.title_tv)).setText("违章查询");
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setVisibility(View.GONE);

		emptyTv = (TextView) findViewById(R.id.violation_empty_tv);
		ListView violationLv = (ListView) findViewById(R.id.violation_lv);
		adapter = new SimpleAdapter(this, rows, R.layout.item_violation, FROM, TO);
		violationLv.setAdapter(adapter);
		violationLv.setEmptyView(emptyTv);

		// Returning a car leaves "未接车" as the plate: then there is no car to look up.
		String plateNum = SPTransitionUtil.getCurPlateNum();
		TextView plateTv = (TextView) findViewById(R.id.violation_plate_tv);
		// An empty plate is treated like 未接车.
		if (TextUtils.isEmpty(plateNum) || "未接车".equals(plateNum)) {
			plateTv.setText("未接车");
			emptyTv.setText("请先接车，再查询车辆违章");
		} else {
			plateTv.setText(plateNum);
			RequestHttp.getViolations(defaultCallbackHandler, plateNum);
		}
	}

	@Override
	protected void onFinishedSucceed(int what, Object obj) {
		super.onFinishedSucceed(what, obj);
		// Only answers with id 42 fill the list; others go to super alone.
		if (what == 42 && obj != null) {
			try {
				JSONArray list = new JSONObject(obj.toString()).getJSONArray("list");
				// Cleared only once "list" is found, so a response without it keeps the old rows.
				rows.clear();
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					// optString gives "" for a missing key, and optInt gives 0.
					row.put("time", item.optString("time"));
					row.put("reason", item.optString("reason"));
					// The fine defaults to 0 when missing; a row reads as the address, then 罚款
					// with the formatted fine in 元, then 扣 with the points in 分.
					row.put("detail", item.optString("address") + "  罚款" + ArithUtil.formatPrice(item.optDouble("fine", 0))
							+ "元  扣" + item.optInt("points") + "分");
					// A missing "handled" counts as false, 未处理.
					row.put("state", item.optBoolean("handled") ? "已处理" : "未处理");
					rows.add(row);
				}
				// Set only after a success, so the text shows only when the backend's list is
				// empty.
				emptyTv.setText("暂无违章记录");
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast("数据格式异常");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_btn) {
			finish();
		}
	}
}
