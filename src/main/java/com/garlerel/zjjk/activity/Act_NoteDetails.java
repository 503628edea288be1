/*
 * Shows the notes recorded between two times passed in the launching intent, with income, expense
 * and balance at the top and a per-day list below. initData reads the "time" range and the "type"
 * extra and picks a title; an unknown type shows a toast and finishes before any data is loaded.
 * onDateChanged recomputes the totals and refills the two lists the adapter shares. It runs again
 * whenever a note opened from the list returns with RESULT_OK.
 */
package com.garlerel.zjjk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.zjjk.adapter.NoteAdayInfoAdapter;
import com.garlerel.zjjk.bean.Note;
import com.garlerel.zjjk.bean.NoteAdayInfo;
import com.garlerel.zjjk.db.NoteTable;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class Act_NoteDetails extends Act_Base {
	
/**
 * Values of the "type" extra; each picks the title, and TYPE_SOME_DAY also puts the date of
 * time[0] into it.
 */
public static final int TYPE_TODAY = 1;
public static final int TYPE_CURRENT_WEEK = 2;
public static final int TYPE_CURRENT_MONTH = 3;
public static final int TYPE_SOME_DAY = 4;
	
	private Button leftBtn, rightBtn;
	private TextView titleTV, detailsExpendAll, detailBalanceAll, detailsIncomeAll;
	private ListView noteLV;
	private NoteAdayInfoAdapter noteAdayInfoAdapter;
	private List<NoteAdayInfo> adayInfoList;	
	/**
	 * Notes of each day, kept index-aligned with adayInfoList: entry i holds the notes of day i.
	 */
	private List<List<Note>> allDaysNoteList;
	/**
	 * Start and end of the shown range, from the "time" extra; only indexes 0 and 1 are read.
	 */
	private long[] time;
	private int noteCountType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_route_foot_layout_tip);
		initView();
		
		initData();
		
		initMonitor();
	}


	private void initView() {
		leftBtn   = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
		rightBtn  = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		rightBtn.setVisibility(View.GONE);
		
		
		titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
		detailsExpendAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_expend_all);
		detailBalanceAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_balance_all);
		detailsIncomeAll = (TextView) findViewById(com.antong.truckmarket.R.id.details_income_all);	
		noteLV      = (ListView) findViewById(com.antong.truckmarket.R.id.noteLV);
		
		View emptyView = findViewById(com.antong.truckmarket.R.id.emptyView); 
		noteLV.setEmptyView(emptyView);
	}
	
	private void initData(){
		time = getIntent().getExtras().getLongArray("time");
		noteCountType = getIntent().getExtras().getInt("type");
		switch (noteCountType) {
		case TYPE_TODAY:
			titleTV.setText("今日账单");
			break;
		case TYPE_CURRENT_WEEK:
			titleTV.setText("本周账单");
			break;
		case TYPE_CURRENT_MONTH:
			titleTV.setText("本月账单");
			break;
		case TYPE_SOME_DAY:
			titleTV.setText("账单"+ DateUtil.convertLongTime2Str(time[0], DateUtil.PATTERN_6));
			break;
		default:
			ToastUtil.showToast("应用数据出错", Toast.LENGTH_LONG);
			finish();
			return;
		}
		
		// The lists must exist and be attached to the adapter before onDateChanged fills them,
		// hence this order.
		initNoteLVData();
		onDateChanged();
	}
	
	private void onDateChanged(){
		updateBriefData();
		updateLVData();
	}

	private void updateBriefData(){
		// money type: 1 = income, 0 = expense
		float incomeAll = NoteTable.getMoneyByMoneyType(time[0], time[1], 1);
		float expendAll = NoteTable.getMoneyByMoneyType(time[0], time[1], 0);
		detailsIncomeAll.setText("￥"+incomeAll);
		detailsExpendAll.setText("￥"+expendAll);
		
		// Rounds the difference to two decimals: 12.346 - 2.1 scales to 1024.6, rounds to 1025 and
		// is shown as 10.25.
		float balance = Math.round((incomeAll-expendAll)*100)/100f;
		detailBalanceAll.setText("￥" + balance);
	}
	
	
	private void initNoteLVData(){
		adayInfoList = new ArrayList<NoteAdayInfo>();
		allDaysNoteList = new ArrayList<List<Note>>();
		// The adapter keeps these two list objects, so later updates clear and refill them instead
		// of assigning new lists.
		noteAdayInfoAdapter = new NoteAdayInfoAdapter(this, adayInfoList, allDaysNoteList, new NoteItemClickListener());
		noteLV.setAdapter(noteAdayInfoAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.ADD_OR_UPDATE_NOTE:
			// Only a RESULT_OK reply reloads; a cancelled edit leaves the shown data as it is.
			if(resultCode == Activity.RESULT_OK){
				onDateChanged();
			}
			break;
		default:
			break;
		}
		
	}

	private void initMonitor(){
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
	}
	
	private void updateLVData() {
		// Both lists are cleared together so the day list and the note lists keep the same length
		// and order.
		adayInfoList.clear();
		allDaysNoteList.clear();
		//先获取所有有账单数据的天和当天的收入,支出,结余
		adayInfoList.addAll(NoteTable.getDayMoneyCountByTime(time[0], time[1]));
		
		for (int i = 0; i < adayInfoList.size(); i++) {
			NoteAdayInfo adayInfo = adayInfoList.get(i);
			// One more query per day, by that day's time, fills the matching index of
			// allDaysNoteList.
			ArrayList<Note> curDayNoteList = NoteTable.getTodayNote(adayInfo.getTime());
			allDaysNoteList.add(curDayNoteList);
		}
		
		noteAdayInfoAdapter.notifyDataSetChanged();
	}
	
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			default:
				break;
			}
		}
		
	}
	
	private class NoteItemClickListener implements NoteAdayInfoAdapter.OnNoteItemClickListener{

		@Override
		public void onNoteItemClick(Note note) {
			Intent intent = new Intent(Act_NoteDetails.this, Act_NoteAdd.class);
			intent.putExtra("note", note);
			// The reply comes to onActivityResult under ADD_OR_UPDATE_NOTE, which reloads the
			// totals and the list.
			startActivityForResult(intent, ActRequestCode.ADD_OR_UPDATE_NOTE);
		}
		
	}
	

}
