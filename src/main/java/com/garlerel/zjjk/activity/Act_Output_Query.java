/*
 * Shows a driver's output summary and a per-day list of output rows. onCreate builds the views,
 * seeds the list and sends two requests through the base class's callback handler; the base class
 * then reports each one back through onRequestStarted, onFinishedSucceed or onFinishedErrored, and
 * onRequestAbsolutelyCompleted. Function id 37 fills the header text views through setData. Id 38
 * replaces the contents of the shared list that the inner adapter holds by reference, then tells
 * the adapter to redraw. The back button closes the screen.
 */
package com.garlerel.zjjk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.sortnetwork.util.JSONHelper;
import com.garlerel.zjjk.bean.OutputQueryBean;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ArithUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, which is how the back button reaches onClick below.
 */
public class Act_Output_Query extends Act_Base implements
        View.OnClickListener {
    private TextView titleTV, txt_person, txt_phone, txt_card_id, txt_address, txt_output_day, txt_total_distribution_quantity, txt_pending_payment_num;
    private Button leftBtn;
    private RecyclerView recyv_list;
    private ImageView img_photo;

    /**
     * This same list instance is handed to the adapter, so it has to be changed in place with
     * clear and addAll; assigning a new list here would leave the adapter showing the old rows.
     */
    private List<OutputQueryBean> list;
    private OutputQueryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_route_sliding_tabs);
        initHttpCallbackHandler();
        // Runs before the requests so the views, the list and the adapter exist by the time a
        // response is handled.
        initView();

        // The summary arrives in onFinishedSucceed under function id 37 and the daily list under
        // 38, both for the logged-in driver; the loading dialog opens and closes around them.
        RequestHttp.getDriverMessage(defaultCallbackHandler, SPUserUtil.getDriverId());
        RequestHttp.getDriverDailyOutput(defaultCallbackHandler, SPUserUtil.getDriverId());
    }

    private void initView() {
        // This screen uses only the back button and the title from the title bar.
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);//右侧功能按钮
        titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        img_photo = (ImageView) findViewById(com.antong.truckmarket.R.id.img_photo);
        txt_person = (TextView) findViewById(com.antong.truckmarket.R.id.txt_person);
        txt_phone = (TextView) findViewById(com.antong.truckmarket.R.id.txt_phone);
        txt_card_id = (TextView) findViewById(com.antong.truckmarket.R.id.txt_card_id);
        txt_address = (TextView) findViewById(com.antong.truckmarket.R.id.txt_address);
        txt_output_day = (TextView) findViewById(com.antong.truckmarket.R.id.txt_output_day);
        txt_total_distribution_quantity = (TextView) findViewById(com.antong.truckmarket.R.id.txt_total_distribution_quantity);
        txt_pending_payment_num = (TextView) findViewById(com.antong.truckmarket.R.id.txt_pending_payment_num);
        recyv_list = (RecyclerView) findViewById(com.antong.truckmarket.R.id.recyv_list);

        titleTV.setText("产值查询");
        leftBtn.setOnClickListener(this);

        // These five rows show at once. A successful id 38 response clears them and puts the
        // server rows in their place; a failed or unparsable response leaves them on screen.
        list = new ArrayList<OutputQueryBean>();
        list.add(new OutputQueryBean("05-01", "闽A12456", "SCT-石龙工厂-YICT", 2000, 2000, 0));
        list.add(new OutputQueryBean("05-02", "闽A12456", "YICT-石龙工厂-YICT", 1000, 1000, 0));
        list.add(new OutputQueryBean("05-03", "闽A12456", "SCT-石龙工厂-YICT", 2000, 2000, 0));
        list.add(new OutputQueryBean("05-04", "闽A12456", "SCT-石龙工厂-SCT", 1000, 1000, 0));
        // Worked example: output 2000 with 1500 paid leaves 500 pending, while the four rows above
        // are fully paid with 0 pending.
        list.add(new OutputQueryBean("05-05", "闽A12456", "SCT-石龙工厂-YICT", 2000, 1500, 500));

        mAdapter = new OutputQueryAdapter(this, list);
        LinearLayoutManager verticalManager = new LinearLayoutManager(this);
        verticalManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyv_list.setLayoutManager(verticalManager);

        recyv_list.setAdapter(mAdapter);
        recyv_list.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 1,
                getResources().getColor(com.antong.truckmarket.R.color.white)));
    }

    @Override
    protected void onRequestStarted(int functionId) {
        // Runs for each function id, so it fires for both requests sent in onCreate.
        showLoadingDialog("正在查询...");
    }

    @Override
    protected void onRequestAbsolutelyCompleted(int functionId) {
        dismissLoadingDialog();
    }

    @Override
    protected void onFinishedErrored(int functionId, String errorMsg) {
        super.onFinishedErrored(functionId, errorMsg);
        // The same message appears whichever of the two requests failed, after the base class has
        // handled the error.
        ToastUtil.showToast("获取司机产值失败");
    }

    @Override
    protected void onFinishedSucceed(int what, Object msgObj) {
        // what is the function id of the finished request; any id other than 37 or 38 is ignored.
        switch (what) {
            case 37:  //获取司机基础信息
                if (msgObj != null) {
                    JSONObject result = null;
                    try {
                        // msgObj is turned into text and parsed again, so any object whose
                        // toString gives JSON works. A malformed body lands in the catch and shows
                        // a format toast instead of filling the header.
                        result = new JSONObject(msgObj.toString());
                        if (result != null) {
                            setData(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast("数据格式异常");
                    }
                }
                break;
            case 38: //获取司机每日产值
                if (msgObj != null) {
                    JSONArray resultList = null;
                    try {
                        // Expects a JSON object with an array under "list". getJSONArray throws if
                        // the key is missing or is not an array, which skips the update and shows
                        // the format toast.
                        resultList = new JSONObject(msgObj.toString()).getJSONArray("list");

                        ArrayList<OutputQueryBean> dataList = JSONHelper
                                .parseArrayList(resultList, OutputQueryBean.class);
                        // A null parse result keeps the current rows. A non-null one replaces them
                        // all, even when it is empty.
                        if (dataList != null) {
                            list.clear();
                            list.addAll(dataList);
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast("数据格式异常", Toast.LENGTH_SHORT);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void setData(JSONObject result) {
        // optString gives the fallback when a key is absent, so a missing field leaves its view
        // blank instead of throwing.
        txt_person.setText(result.optString("name", ""));     //姓名
        txt_card_id.setText(result.optString("employeenumber", ""));  //证件号码
        txt_phone.setText(result.optString("telephone", ""));    //手机号码
        // The listener is set again each time setData runs. It reads the text at click time, so it
        // dials whatever number is currently shown.
        txt_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = txt_phone.getText().toString();
                // When no number is shown, a tap does nothing.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. If no app can handle it, startActivity throws and the
                        // catch shows a toast.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showToast("未找到拨号应用！", Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // optInt returns 0 for a missing or non-numeric value and truncates decimals, so 1234.5
        // shows as 1234; appending "" turns the number into text.
        txt_output_day.setText(result.optInt("totalReportPrice") + "");//每日产值
        txt_total_distribution_quantity.setText(result.optInt("totalJob") + "");//当日配载数量
        txt_pending_payment_num.setText(result.optInt("noMoney") + "");//待付款数量
    }

    /**
     * Non-static adapter that reads the activity's list by reference, so changing that list and
     * then calling notifyDataSetChanged is what updates the rows.
     */
    public class OutputQueryAdapter extends RecyclerView.Adapter<OutputQueryAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private List<OutputQueryBean> list;
        private Context context;
        private int type = 0;

        public OutputQueryAdapter(Context context, List<OutputQueryBean> list) {
            mInflater = LayoutInflater.from(context);
            this.list = list;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return list == null ? 0 : list.size();
        }

        public void setType(int mType) {
            type = mType;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // The parent supplies layout params, but attachToRoot is false because the
            // RecyclerView attaches the row itself.
            View view = mInflater.inflate(com.antong.truckmarket.R.layout.item_output_query, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            // Child views are looked up once here and cached in the holder, so binding does not
            // repeat findViewById while scrolling.
            viewHolder.txt_date = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_date);//日期
            viewHolder.txt_car_num = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_car_num);//车牌号
            viewHolder.txt_line = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_line);//路线
            viewHolder.txt_output = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_output);//产值
            viewHolder.txt_payment = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_payment);//已付款
            viewHolder.txt_pending_payment = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_pending_payment);//待付款

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // A null entry leaves the row's views untouched.
            OutputQueryBean item = list.get(position);
            if (item != null) {

                viewHolder.txt_date.setText(item.date);
                viewHolder.txt_car_num.setText(item.car_num);
                viewHolder.txt_line.setText(item.line);
                // Money amounts in rows go through ArithUtil.formatPrice2, while the header totals
                // in setData are shown as plain integers.
                viewHolder.txt_output.setText(ArithUtil.formatPrice2(item.output));
                viewHolder.txt_payment.setText(ArithUtil.formatPrice2(item.payment));
                viewHolder.txt_pending_payment.setText(ArithUtil.formatPrice2(item.pending_payment));

            }
        }

        /**
         * Holds no logic of its own; its fields are filled in by onCreateViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txt_date, txt_car_num, txt_line, txt_output, txt_payment, txt_pending_payment;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and any other id falls through.
        switch (v.getId()) {
            case com.antong.truckmarket.R.id.left_btn://返回按钮
                finish();
                break;
            default:
                break;
        }
    }


}
