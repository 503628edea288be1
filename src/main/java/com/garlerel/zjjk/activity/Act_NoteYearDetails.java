/*
 * Shows one year of notes as months that expand into days, with the year's income, expense and
 * balance at the top. On start it finds the years that hold notes and selects the last of them, or
 * the current year when there are none. onYearChanged then refreshes the title, the totals and the
 * month and day lists that the expandable adapter shares. The right button opens a year picker
 * that calls onYearChanged with the chosen year. An "UPDATE_NOTE" event reloads the selected year,
 * and tapping a day opens Act_NoteDetails for that single day.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.adapter.NoteAyearExpandableListAdapter;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.bean.NoteAmonthInfo;
import com.garlerel.zjjk.db.NoteTable;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class Act_NoteYearDetails extends Act_Base {
	
	private Button leftBtn, rightBtn;
	private TextView titleTV, detailsExpendAll, detailBalanceAll, detailsIncomeAll;
	private AnimatedExpandableListView noteELV; 
	/**
	 * Year strings from minYear up to maxYear, or null when NoteTable reports no notes; read by
	 * the picker and by the right button.
	 */
	private String[] allYearArr;
	private PopupWindow selectYearPopup;
	private NoteAyearExpandableListAdapter noteAyearELVAdapter;
	private List<NoteAmonthInfo> monthGroupList;
	/**
	 * Day rows of each month, index-aligned with monthGroupList: entry i holds the days of month
	 * i.
	 */
	private List<List<NoteAdayInfo>> monthChildList;
	/**
	 * Year whose data is shown; set by initHaveNoteYears and afterwards changed only through the
	 * picker.
	 */
	private int selectedYear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_route_foot_layout_suggestpath);
		initView();
		initMonitor();
		initData();
		// Registered here and unregistered in onDestroy, so receiveYearChanged can run only while
		// this screen exists.
		EventBus.getDefault().register(this);
	}
	
	
	private void initView() {
		leftBtn    = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
		rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		rightBtn.setBackgroundResource(R.drawable.amap_navi_sou4);
		
		titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
		detailsExpendAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_expend_all);
		detailBalanceAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_balance_all);
		detailsIncomeAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_income_all);
		View emptyView = findViewById(com.antong.truckmarket.R.id.emptyView);
		noteELV = (AnimatedExpandableListView) findViewById(com.antong.truckmarket.R.id.noteELV);
		noteELV.setEmptyView(emptyView);
		noteELV.setGroupIndicator(null);
	}
	
	private void initData(){
		initHaveNoteYears();
		initYearNoteELVData();
		// Needs selectedYear from initHaveNoteYears and the lists from initYearNoteELVData, which
		// is why those run first.
		onYearChanged(selectedYear);
	}
	
	private void onYearChanged(int selectedYear){
		setTitleTVContent(selectedYear);
		updateBriefData(selectedYear);
		updateYearData(selectedYear);
	}
	
	private void initHaveNoteYears(){
		allYearArr = getHaveNoteYear();
		// With no note years the current year is shown; otherwise the last, and largest, entry of
		// the array is used.
		if(allYearArr == null){
			selectedYear = DateUtil.getCurYear();
		}
		if(allYearArr != null){
			selectedYear = Integer.parseInt(allYearArr[allYearArr.length - 1]);
		}
	}
	
	private void setTitleTVContent(int year){
		titleTV.setText(year + "年流水账");
	}
	
	private void updateBriefData(int year){
		long[] yearStartAndEnd = DateUtil.getYearStartAndEndLong(year);
		// money type: 1 = income, 0 = expense
		float incomeAll = NoteTable.getMoneyByMoneyType(yearStartAndEnd[0], yearStartAndEnd[1], 1);
		float expendAll = NoteTable.getMoneyByMoneyType(yearStartAndEnd[0], yearStartAndEnd[1], 0);
		detailsIncomeAll.setText("￥"+incomeAll);
		detailsExpendAll.setText("￥"+expendAll);
		// 计算结余
		float balance = incomeAll-expendAll;
		detailBalanceAll.setText("￥" + balance);
	}
	
	
	private void initYearNoteELVData(){
		monthGroupList = new ArrayList<NoteAmonthInfo>();
		monthChildList = new ArrayList<List<NoteAdayInfo>>();
		noteAyearELVAdapter = new NoteAyearExpandableListAdapter(this, monthGroupList, monthChildList, new NoteAdayItemClickListener());
		noteELV.setAdapter(noteAyearELVAdapter);
		// Group clicks go to GroupItemClickListener, which swaps the default expand and collapse
		// for animated ones.
		noteELV.setOnGroupClickListener(new GroupItemClickListener());
	}

	private void initMonitor(){
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
		rightBtn.setOnClickListener(clickListener);
	}
	
	private void showYearSelectPopupWindow() {
		// The popup is built on the first open only, so its list shows allYearArr as it was then;
		// later opens reuse it.
		if(selectYearPopup == null){
			View view = LayoutInflater.from(this).inflate(com.antong.truckmarket.R.layout.popup_window_select_year, null);
			selectYearPopup = new PopupWindow(
					view,
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			// A background drawable is set so that touches outside the popup and the back key can
			// dismiss it.
			selectYearPopup.setBackgroundDrawable(new BitmapDrawable());
			selectYearPopup.setOutsideTouchable(true);  
			selectYearPopup.setFocusable(true); 
			ListView lv = (ListView) view.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
			SimpleTextAdapter adapter = new SimpleTextAdapter(this, allYearArr);
			adapter.setTextColor(Color.WHITE);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int year = Integer.parseInt(allYearArr[position]);
					// Picking the year already shown only closes the popup, with no reload.
					if (selectedYear != year) {
						selectedYear = year;
						onYearChanged(selectedYear);
					}
					selectYearPopup.dismiss();
				}
			});
		}
		// Shown below the title, and not shown again while it is already open.
		if(!selectYearPopup.isShowing()){
			selectYearPopup.showAsDropDown(titleTV);
		}
	}
	
	private String[] getHaveNoteYear(){
		long[] time = NoteTable.getMinAndMaxYearOfHavingNote();
		String[] allYear = null;
		// If either time is zero there are taken to be no notes, and null is returned.
		if(time[0] != 0 && time[1] != 0){
			int maxYear = Integer.parseInt(DateUtil.convertLongTime2Str(time[0], DateUtil.PATTERN_5));
			int minYear = Integer.parseInt(DateUtil.convertLongTime2Str(time[1], DateUtil.PATTERN_5));
			// Inclusive count: a maxYear two above minYear gives 3 entries, minYear, minYear + 1
			// and minYear + 2, in rising order.
			int yearCount = maxYear - minYear + 1;
			allYear = new String[yearCount];
			for (int i = 0; i < yearCount; i++) {
				allYear[i] = (minYear + i) + "";
			}
		}
		return allYear;
	}
	
	private void updateYearData(int year){
		monthGroupList.clear();
		monthChildList.clear();
		// Each month group then bounds one getDayMoneyCountByTime query over that month's start
		// and end, giving its day rows.
		monthGroupList.addAll(NoteTable.getEveryMonthCollect(year));
		for (int i = 0; i < monthGroupList.size(); i++) {
			long[] timeArr = DateUtil.getMonthStartAndEndLong(year, monthGroupList.get(i).getMonth());
			ArrayList<NoteAdayInfo> allDayInfoForAmonth = NoteTable.getDayMoneyCountByTime(timeArr[0], timeArr[1]);
			monthChildList.add(allDayInfoForAmonth);
		}
		// A single notify after both lists are rebuilt lets the adapter see groups and children
		// that match.
		noteAyearELVAdapter.notifyDataSetChanged();
	}
	@Subscriber(tag="UPDATE_NOTE")
	private void receiveYearChanged(boolean event){
		// The event value is ignored; the event only triggers a reload of selectedYear.
		onYearChanged(selectedYear);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			case com.antong.truckmarket.R.id.right_btn:
				if(allYearArr == null){
					// With no note years there is nothing to pick, so a toast is shown instead of
					// the popup.
					ToastUtil.showToast("暂无历史账单记录", Toast.LENGTH_SHORT);
					return;
				}
				showYearSelectPopupWindow();
				break;
			default:
				break;
			}
		}
		
	}
	
	private class GroupItemClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			
		 if (noteELV.isGroupExpanded(groupPosition)) {
			 noteELV.collapseGroupWithAnimation(groupPosition);
         } else {
        	 noteELV.expandGroupWithAnimation(groupPosition);
         }
		 // Returning true marks the click as handled, so the list does not also run its own expand
		 // or collapse.
		 return true;
		}
		 
	}
	
	private class NoteAdayItemClickListener implements NoteAyearExpandableListAdapter.OnNoteAdayItemClickListener{

		@Override
		public void onNoteAdayItemClick(NoteAdayInfo noteAdayInfo) {
			long[] dayTimeArr = new long[2];
			dayTimeArr[0] = noteAdayInfo.getTime();
			// Start and end are both the day's time; Act_NoteDetails queries that range and puts
			// the date of time[0] in its title.
			dayTimeArr[1] = noteAdayInfo.getTime();
			intent2NoteDetail(dayTimeArr, Act_NoteDetails.TYPE_SOME_DAY);
		}
		
		private void intent2NoteDetail(long[] time, int Type){
			
			Intent intent = new Intent(Act_NoteYearDetails.this, Act_NoteDetails.class);
			Bundle bundle = new Bundle();
			// These are the "time" and "type" keys that Act_NoteDetails.initData reads back.
			bundle.putLongArray("time", time);
			bundle.putInt("type", Type);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
