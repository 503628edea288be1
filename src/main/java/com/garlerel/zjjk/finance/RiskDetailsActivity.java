/*
 * Shows a product detail screen with two tabs, a product description and an investment record
 * list, plus back and purchase actions. onCreate sets the layout, publishes the static instance
 * and calls initView to find views and register clicks. Only then does it build the record list
 * and adapter, because initView assigns the RecyclerView reference. The list gets four fixed
 * records and is rendered by the inner InvestmentRecordAdapter, which masks each investor name.
 * onClick switches tabs by toggling label colours, underline views and content layouts, and opens
 * CommitOrderActivity for purchase.
 */
package com.garlerel.zjjk.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.bean.InvestmentRecordModel;
import com.garlerel.zjjk.util.PriceUtils;

import java.util.ArrayList;
import java.util.List;

public class RiskDetailsActivity extends Act_Base implements View.OnClickListener {

    /**
     * Holds the most recently created instance; each onCreate replaces it and its onDestroy
     * clears it.
     */
    public static RiskDetailsActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_status_bar_battery);
        instance = this;
        // Must run before the layout manager and adapter are attached below, since it is what
        // assigns recyv_content.
        initView();
        // The adapter keeps this same list object, so later changes to it show only after a notify
        // call on mAdapter.
        investmentRecordList = new ArrayList<>();
        investmentRecordList.add(new InvestmentRecordModel("1","李磊",5000.0,"2017-05-04 14:25"));
        investmentRecordList.add(new InvestmentRecordModel("2","黄晓明",5000.0,"2017-05-04 14:25"));
        investmentRecordList.add(new InvestmentRecordModel("3","李名",5000.0,"2017-05-04 14:25"));
        investmentRecordList.add(new InvestmentRecordModel("4","李赫赫",5000.0,"2017-05-04 14:25"));
        mAdapter = new InvestmentRecordAdapter(this,investmentRecordList);
        LinearLayoutManager verticalManager = new LinearLayoutManager(this);
        verticalManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyv_content.setLayoutManager(verticalManager);
        recyv_content.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this activity, so a newer
        // instance's reference survives this one's destruction.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void initView() {
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_purchase).setOnClickListener(this);
        titleTV.setText("产品详情");

        // Both tab containers share this activity's onClick; their label, underline and content
        // views are cached in the fields below for the tab switch.
        findViewById(com.antong.truckmarket.R.id.ll_product_description).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.ll_investment_record).setOnClickListener(this);
        txt_product_description = (TextView) findViewById(com.antong.truckmarket.R.id.txt_product_description);
        txt_investment_record = (TextView) findViewById(com.antong.truckmarket.R.id.txt_investment_record);
        view_product_description = findViewById(com.antong.truckmarket.R.id.view_product_description);
        view_investment_record = findViewById(com.antong.truckmarket.R.id.view_investment_record);
        layout_product_description = findViewById(com.antong.truckmarket.R.id.layout_product_description);
        layout_investment_record = findViewById(com.antong.truckmarket.R.id.layout_investment_record);

        recyv_content = (RecyclerView) findViewById(com.antong.truckmarket.R.id.recyv_content);

    }

    /**
     * All of these are null until initView runs, so onCreate must call it before touching
     * recyv_content.
     */
    private TextView txt_product_description, txt_investment_record;
    private View view_product_description, view_investment_record,layout_product_description,
            layout_investment_record;
    private InvestmentRecordAdapter mAdapter;
    private RecyclerView recyv_content;
    private   List<InvestmentRecordModel>   investmentRecordList;

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case com.antong.truckmarket.R.id.txt_purchase:
                intent = new Intent(this, CommitOrderActivity.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.ll_product_description:
                // Selecting the description tab turns its label blue and shows its underline,
                // while the record tab's label takes the black_3d3d3d colour. Underlines use
                // INVISIBLE so the tab row keeps its size; content layouts use GONE so only the
                // chosen one takes space.
                txt_product_description.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.blue_409fff));
                view_product_description.setVisibility(View.VISIBLE);
                txt_investment_record.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.black_3d3d3d));
                view_investment_record.setVisibility(View.INVISIBLE);
                layout_product_description.setVisibility(View.VISIBLE);
                layout_investment_record.setVisibility(View.GONE);
                break;
            case com.antong.truckmarket.R.id.ll_investment_record:
                // Mirror of the description case with the two tabs' roles swapped.
                txt_product_description.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.black_3d3d3d));
                view_product_description.setVisibility(View.INVISIBLE);
                txt_investment_record.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.blue_409fff));
                view_investment_record.setVisibility(View.VISIBLE);
                layout_product_description.setVisibility(View.GONE);
                layout_investment_record.setVisibility(View.VISIBLE);
                break;
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
        }
    }


    /**
     * Binds InvestmentRecordModel items to item_investment_record rows, showing a masked name, a
     * formatted price and the time string as stored.
     */
    public class InvestmentRecordAdapter extends RecyclerView.Adapter<InvestmentRecordAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private List<InvestmentRecordModel> list;


        public InvestmentRecordAdapter(Context context, List<InvestmentRecordModel> list) {
            mInflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so RecyclerView requests no rows.
            return list==null?0:list.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View itemView = mInflater.inflate(com.antong.truckmarket.R.layout.item_investment_record, viewGroup, false);
            // The three text views are looked up once per inflated row and kept on the holder, so
            // binding a recycled row needs no further lookups.
            ViewHolder viewHolder = new ViewHolder(itemView);
            viewHolder.txt_name = (TextView) itemView.findViewById(com.antong.truckmarket.R.id.txt_name);
            viewHolder.txt_price = (TextView) itemView.findViewById(com.antong.truckmarket.R.id.txt_price);
            viewHolder.txt_time = (TextView) itemView.findViewById(com.antong.truckmarket.R.id.txt_time);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            InvestmentRecordModel item = list.get(position);
            // A null entry is not bound, and the row's text views are left as they are.
            if (item != null) {
                viewHolder.txt_name.setText(formatName(item.name));
                // The double amount is turned into display text by PriceUtils.formatPrcie.
                viewHolder.txt_price.setText(PriceUtils.formatPrcie(item.price));
                viewHolder.txt_time.setText(item.time);
            }
        }

        /** Masks every character of the name except the last one. */
        private String formatName(String name) {
            // Empty input and the literal string "null" both give an empty string rather than a
            // masked one.
            if (TextUtils.isEmpty(name) || "null".equals(name)) {
                return "";
            }
            StringBuffer sb = new StringBuffer();
            // Each index before the last becomes "*", so "ABC" becomes "**C", "AB" becomes "*B",
            // and a one-character name is returned unchanged.
            for (int i = 0; i < name.length(); i++) {
                if (i == name.length() - 1) {
                    sb.append(name.charAt(i));
                } else {
                    sb.append("*");
                }
            }
            return sb.toString();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Filled in by onCreateViewHolder right after construction, not by the constructor.
             */
            TextView txt_name, txt_price, txt_time;

            public ViewHolder(View view) {
                super(view);
            }
        }
    }
}
