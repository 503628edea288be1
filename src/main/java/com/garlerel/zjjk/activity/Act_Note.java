/*
 * Shows a ledger summary for the current day, week and month. Each refresh reads today's date,
 * works out long bounds for the day, week and month, queries NoteTable for income (money type 1)
 * and expense (type 0) totals in each range, and writes them with date labels into the views. The
 * month totals also drive the balance line and a bar whose height is the expense share of income.
 * Clicking the day, week or month row opens Act_NoteDetails with that range; the other buttons
 * open the add screen or the yearly screen, or close. The activity registers on EventBus in
 * onCreate and reruns updateData on each UPDATE_NOTE post, such as the one Act_NoteAdd sends after
 * a save, until onDestroy unregisters it.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.db.NoteTable;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.Logger;

public class Act_Note extends Act_Base {

    private TextView month_note, year_note, income_all, expend_all, balance_all, today_note, today_income,
            note_date, today_expend, week_income, note_week, week_expend, note_month, month_income, month_expend;


    private Button addBtn;
    private Button leftBtn;
    private Button rightBtn;
    private View note_histogram;
    private LinearLayout lay_today;
    private LinearLayout lay_week;
    private LinearLayout lay_month;

    /**
     * Today's date in DateUtil.PATTERN_1 split on "-". getMonthDay parses index 0 as the year and
     * index 1 as the month, and setViewData shows index 2 as the day.
     */
    private String[] today;

    private String week;

    private String month;

    private String dateTime;

    /**
     * Today as a long, parsed from yyyy-MM-dd in getDay. It is used as both the lower and the
     * upper bound for the day sums and for the day detail range.
     */
    private long dayTime;

    /**
     * Week and month bounds are filled by getWeekDay and getMonthDay. They are reused both for the
     * sums and as the ranges handed to the detail screen.
     */
    private long weekStartTime;
    private long weekEndTime;
    private long monthStartTime;
    private long monthEndTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_route_foot_layout_strategy);

        // Views must be found before initMonitor attaches listeners and before initData writes
        // into them.
        initView();
        initMonitor();
        initData();

        // Registering after the first fill means later UPDATE_NOTE posts reach receiveUpdate and
        // redraw the figures.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        addBtn = (Button) findViewById(com.antong.truckmarket.R.id.note_add_btn);
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);

        ((TextView)findViewById(com.antong.truckmarket.R.id.title_tv)).setText("我的记账本");

        month_note = (TextView) findViewById(com.antong.truckmarket.R.id.month_note);
        year_note = (TextView) findViewById(com.antong.truckmarket.R.id.year_note);
        income_all = (TextView) findViewById(com.antong.truckmarket.R.id.income_all);
        expend_all = (TextView) findViewById(com.antong.truckmarket.R.id.expend_all);
        balance_all = (TextView) findViewById(com.antong.truckmarket.R.id.balance_all);
        today_note = (TextView) findViewById(com.antong.truckmarket.R.id.today_note);
        today_income = (TextView) findViewById(com.antong.truckmarket.R.id.today_income);
        note_date = (TextView) findViewById(com.antong.truckmarket.R.id.note_date);
        today_expend = (TextView) findViewById(com.antong.truckmarket.R.id.today_expend);
        week_income = (TextView) findViewById(com.antong.truckmarket.R.id.week_income);
        note_week = (TextView) findViewById(com.antong.truckmarket.R.id.note_week);
        week_expend = (TextView) findViewById(com.antong.truckmarket.R.id.week_expend);
        month_income = (TextView) findViewById(com.antong.truckmarket.R.id.month_income);
        month_expend = (TextView) findViewById(com.antong.truckmarket.R.id.month_expend);
        note_month = (TextView) findViewById(com.antong.truckmarket.R.id.note_month);

        note_histogram = findViewById(com.antong.truckmarket.R.id.note_histogram);

        lay_today = (LinearLayout) findViewById(com.antong.truckmarket.R.id.lay_today);
        lay_week = (LinearLayout) findViewById(com.antong.truckmarket.R.id.lay_week);
        lay_month = (LinearLayout) findViewById(com.antong.truckmarket.R.id.lay_month);
    }

    private void initData() {
        updateData();
    }

    /**
     * today is set before getMonthDay and setViewData because both read it. The three range getters
     * must run before setViewData, which queries with the bounds they store.
     */
    private void updateData() {

        today = DateUtil.getTodayTime(DateUtil.PATTERN_1).split("-");

        getDay();
        getWeekDay();
        getMonthDay();

        setViewData();
    }

    private void setViewData(){
        month_note.setText(today[1]);
        year_note.setText("/" + today[0]);
        today_note.setText(today[2]);

        // The month sums are fetched once and reused for the month row, the totals, the balance
        // and the bar. Type 1 is income and type 0 is expense, the same values Act_NoteAdd stores
        // in moneyType.
        float incomeAll = NoteTable.getMoneyByMoneyType(monthStartTime, monthEndTime, 1);
        float expendAll = NoteTable.getMoneyByMoneyType(monthStartTime, monthEndTime, 0);

        // The day query passes dayTime as both bounds.
        today_income.setText("收入:￥" + NoteTable.getMoneyByMoneyType(dayTime, dayTime, 1));
        today_expend.setText("支出:￥" + NoteTable.getMoneyByMoneyType(dayTime, dayTime, 0));
        week_income.setText("收入:￥" + NoteTable.getMoneyByMoneyType(weekStartTime, weekEndTime, 1));
        Logger.i(weekStartTime+","+weekEndTime);
        week_expend.setText("支出:￥" + NoteTable.getMoneyByMoneyType(weekStartTime, weekEndTime, 0));
        month_income.setText("收入:￥" + incomeAll);
        month_expend.setText("支出:￥" + expendAll);

        income_all.setText("收入总额:  ￥" + incomeAll);
        expend_all.setText("支出总额:  ￥" + expendAll);

        //小数点后保留两位
        float balance = (float)(Math.round((incomeAll - expendAll) * 100)) / 100;

        // Rounding example: income 150.456 minus expense 50.2 gives 100.256. Times 100 that is
        // 10025.6, which rounds to 10026 and divides back to 100.26.
        balance_all.setText("余        额:  ￥" + balance);

        ViewGroup.LayoutParams histogramParams = note_histogram.getLayoutParams();
        int fullBarHeight = DisplayUtil.dip2px(100);
        // The bar stays empty when expense equals or exceeds income, so the division below only
        // runs with incomeAll above expendAll. Example: income 200 and expense 50 give 0.25 of the
        // 100dp bar, converted to pixels.
        if(incomeAll - expendAll<=0){
            histogramParams.height = 0;
        }else{
            histogramParams.height = (int) (fullBarHeight * (expendAll / incomeAll));
        }

        note_histogram.setLayoutParams(histogramParams);

        note_week.setText(week);
        note_month.setText(month);
        note_date.setText(dateTime);
    }

    /**
     * Joins the DateUtil.getNowDate pieces with "-" and parses the result as yyyy-MM-dd to get the
     * day bound. The same pieces joined with "." form the date label.
     */
    private void getDay() {
        String[] date = DateUtil.getNowDate();

        dayTime = DateUtil.convertStrTime2Long(date[0] + "-" + date[1] + "-" + date[2], "yyyy-MM-dd");
        dateTime = date[0]+"."+date[1]+"."+date[2];
    }

    /**
     * Parses the week's first and last day strings in PATTERN_1 into long bounds. The label comes
     * from fields 1 and 2 of each dash-split string: pieces a-b-c and x-y-z give "b.c-y.z".
     */
    private void getWeekDay() {
        String[] weekDay = DateUtil.getWeek();
        weekStartTime = DateUtil.convertStrTime2Long(weekDay[0], DateUtil.PATTERN_1);
        weekEndTime = DateUtil.convertStrTime2Long(weekDay[1], DateUtil.PATTERN_1);

        String[] first = weekDay[0].split("-");
        String weekFirst = first[1] + "." + first[2];

        String[] last = weekDay[1].split("-");
        String weekLast = last[1] + "." + last[2];
        week = weekFirst + "-" + weekLast;
    }

    /**
     * The query bounds come from the long version and the label from the string version. Both are
     * asked for the same year and month parsed from today.
     */
    private void getMonthDay() {
        int yearNum = Integer.parseInt(today[0]);
        int monthNum = Integer.parseInt(today[1]);

        String[] monthDay = DateUtil.getMonthStartAndEndStr(yearNum, monthNum);
        long[] monthDayLong = DateUtil.getMonthStartAndEndLong(yearNum, monthNum);

        monthStartTime = monthDayLong[0];
        monthEndTime = monthDayLong[1];
        // The label is built the same way as the week label, from the second and third
        // dash-separated fields of each month end.
        String[] first = monthDay[0].split("-");
        String monthFirst = first[1] + "." + first[2];

        String[] last = monthDay[1].split("-");
        String monthLast = last[1] + "." + last[2];
        month = monthFirst + "-" + monthLast;
    }

    private void initMonitor() {
        ClickListener clickListener = new ClickListener();
        addBtn.setOnClickListener(clickListener);
        leftBtn.setOnClickListener(clickListener);
        rightBtn.setOnClickListener(clickListener);
        lay_today.setOnClickListener(clickListener);
        lay_week.setOnClickListener(clickListener);
        lay_month.setOnClickListener(clickListener);
    }

    /**
     * One listener serves all six views and dispatches on the view id.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.antong.truckmarket.R.id.note_add_btn:
                    intent2Add();
                    break;
                case com.antong.truckmarket.R.id.right_btn:
                    intent2YearDetail();
                    break;
                case com.antong.truckmarket.R.id.left_btn:
                    finish();
                    break;
                case com.antong.truckmarket.R.id.lay_today:
                    // The day row passes dayTime twice, so the detail range starts and ends at the
                    // same value.
                    long[] time = {dayTime, dayTime};
                    intent2NoteDetail(time,Act_NoteDetails.TYPE_TODAY);
                    break;
                case com.antong.truckmarket.R.id.lay_week:
                    long[] weekTime = {weekStartTime, weekEndTime};
                    intent2NoteDetail(weekTime,Act_NoteDetails.TYPE_CURRENT_WEEK);
                    break;
                case com.antong.truckmarket.R.id.lay_month:
                    long[] monthTime = {monthStartTime, monthEndTime};
                    intent2NoteDetail(monthTime,Act_NoteDetails.TYPE_CURRENT_MONTH);
                    break;

            }
        }
    }

    private void intent2Add() {
        Intent intent = new Intent(this, Act_NoteAdd.class);
        startActivity(intent);
    }

    private void intent2YearDetail() {
        Intent intent = new Intent(this, Act_NoteYearDetails.class);
        startActivity(intent);
    }

    /**
     * The detail screen receives the bounds as a two-element long array under key "time" and the
     * range kind under "type".
     */
    private void intent2NoteDetail(long[] time, int type) {
        Intent intent = new Intent(this, Act_NoteDetails.class);
        Bundle bundle = new Bundle();
        bundle.putLongArray("time",time);
        bundle.putInt("type",type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * EventBus calls this for posts tagged UPDATE_NOTE. The boolean payload is ignored, and all
     * sums and labels are recomputed from the current date.
     */
    @Subscriber(tag = "UPDATE_NOTE")
    private void receiveUpdate(boolean b) {
        updateData();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate so that no further UPDATE_NOTE events reach this
        // activity once it is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
