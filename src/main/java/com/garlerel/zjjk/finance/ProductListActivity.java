/*
 * Shows a product list screen built from lists made in initView: a horizontal strip of category
 * tabs, three sort labels and a vertical list of product cards. Tapping an unchosen category marks
 * it chosen, clears the others, records its id through onRefresh and rebinds the strip. Tapping a
 * sort label recolours the labels so only that one is blue, tracked by currentId. Each product
 * card's submit button opens PurchaseActivity.
 */
package com.garlerel.zjjk.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.bean.ProductDetailModel;
import com.garlerel.zjjk.bean.ProductTypeModel;
import com.garlerel.zjjk.util.ArithUtil;
import com.garlerel.zjjk.util.PriceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：产品列表
 */

public class ProductListActivity extends Act_Base implements View.OnClickListener {

    private TextView txt_default, txt_expected_annual, txt_product_deadline;
    private RecyclerView recyv_top, recyv_content;
    /**
     * Each adapter holds the same list reference it was given, so flags changed on the models
     * inside an adapter are visible through these fields too.
     */
    private List<ProductTypeModel> productTypeList;
    private List<ProductDetailModel> productDetailList;
    private ProductTypeAdapter productTypeAdapter;
    private ProductDetailAdapter productDetailAdapter;
    /**
     * Id of the sort label currently shown in blue; it starts as txt_default's id.
     */
    private int currentId;
    /**
     * Id of the last chosen category, written only by onRefresh.
     */
    private String typeId;

    /**
     * Called by ProductTypeAdapter when a category tab is picked; it only records the id.
     */
    public void onRefresh(String typeId) {
        this.typeId = typeId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_widget_poi_input_item);
        initView();
    }

    private void initView() {
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        titleTV.setText("产品列表");

//        预加载模拟数据 START=================================
        recyv_top = (RecyclerView) findViewById(com.antong.truckmarket.R.id.recyv_top);
        recyv_content = (RecyclerView) findViewById(com.antong.truckmarket.R.id.recyv_content);
        txt_default = (TextView) findViewById(com.antong.truckmarket.R.id.txt_default);
        txt_expected_annual = (TextView) findViewById(com.antong.truckmarket.R.id.txt_expected_annual);
        txt_product_deadline = (TextView) findViewById(com.antong.truckmarket.R.id.txt_product_deadline);

        // Because currentId starts on txt_default, tapping the default label first does nothing,
        // and the first tap on another label triggers the recolour.
        currentId = txt_default.getId();
        txt_default.setOnClickListener(this);
        txt_expected_annual.setOnClickListener(this);
        txt_product_deadline.setOnClickListener(this);

        productTypeList = new ArrayList<ProductTypeModel>();
        // Four category tabs with ids "1" to "4", each built from an id and a label.
        productTypeList.add(new ProductTypeModel("1", "全部"));
        productTypeList.add(new ProductTypeModel("2", "新手专享"));
        productTypeList.add(new ProductTypeModel("3", "爆款抢购"));
        productTypeList.add(new ProductTypeModel("4", "活动专享"));
        productTypeAdapter = new ProductTypeAdapter(this, productTypeList);

        // A horizontal LinearLayoutManager turns the tab list into a sideways-scrolling strip.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyv_top.setLayoutManager(linearLayoutManager);
        recyv_top.setAdapter(productTypeAdapter);

        productDetailList = new ArrayList<ProductDetailModel>();
        // The four products share the same rate string and 730.0 value, and differ in name, amount
        // and percentage string.
        productDetailList.add(new ProductDetailModel("1", "财富安享-理财计划7525", 1, "6.20%", 730.0, 199000.00, "66%"));
        productDetailList.add(new ProductDetailModel("2", "财富安享-理财计划7516", 1, "6.20%", 730.0, 600000.00, "0%"));
        productDetailList.add(new ProductDetailModel("3", "财富安享-理财计划7369", 1, "6.20%", 730.0, 264000.00, "56%"));
        productDetailList.add(new ProductDetailModel("4", "财富安享-西甲德比-巴萨胜03", 1, "6.20%", 730.0, 579000.00, "3%"));
        productDetailAdapter = new ProductDetailAdapter(this, productDetailList);


        LinearLayoutManager productLayoutManager = new LinearLayoutManager(this);
        productLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyv_content.setLayoutManager(productLayoutManager);
        recyv_content.setAdapter(productDetailAdapter);
//        预加载模拟数据 END=================================
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; the three sort labels share one branch.
        switch (v.getId()) {
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
            case com.antong.truckmarket.R.id.txt_default:
            case com.antong.truckmarket.R.id.txt_expected_annual:
            case com.antong.truckmarket.R.id.txt_product_deadline:
                // Repeat taps on the current label are ignored. Otherwise all three labels are
                // reset to dark grey before the tapped one turns blue, which clears the old
                // highlight without knowing which label it was. For example, with currentId on
                // txt_default, tapping txt_product_deadline greys all three, makes it blue and
                // stores its id.
                if (v.getId() != currentId) {
                    txt_default.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.black_3d3d3d));
                    txt_expected_annual.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.black_3d3d3d));
                    txt_product_deadline.setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.black_3d3d3d));
                    ((TextView) v).setTextColor(ContextCompat.getColor(this, com.antong.truckmarket.R.color.blue_409fff));
                    currentId = v.getId();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adapter for the category strip. It edits the choose flag on the shared ProductTypeModel list
     * and reports each pick to the activity through onRefresh.
     */
    public class ProductTypeAdapter extends RecyclerView.Adapter<ProductTypeAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private Context context;
        private List<ProductTypeModel> list;

        public ProductTypeAdapter(Context context, List<ProductTypeModel> list) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            this.list = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates item_product_list and caches the underline view and the label in the
            // holder.
            View view = mInflater.inflate(com.antong.truckmarket.R.layout.item_product_list, parent, false);
            ViewHolder holder = new ViewHolder(view);
            holder.view_line = view.findViewById(com.antong.truckmarket.R.id.view_line);
            holder.txt_name = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_name);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            ProductTypeModel model = list.get(position);
            if (model != null) {
                holder.txt_name.setText(model.content);
                // A chosen tab shows its underline and blue text; any other tab hides the
                // underline with INVISIBLE, keeping its height, and turns dark grey. Both branches
                // set colour and visibility because holders are reused.
                if (model.choose) {
                    holder.view_line.setVisibility(View.VISIBLE);
                    holder.txt_name.setTextColor(ContextCompat.getColor(context, com.antong.truckmarket.R.color.blue_409fff));
                } else {
                    holder.view_line.setVisibility(View.INVISIBLE);
                    holder.txt_name.setTextColor(ContextCompat.getColor(context, com.antong.truckmarket.R.color.black_3d3d3d));
                    // Only unchosen tabs get a click listener here. The loop marks the tapped
                    // position chosen and every other entry unchosen, leaving one chosen tab. For
                    // example, tapping position 2 sets choose to true on 爆款抢购, false on the rest,
                    // and passes id "3" to onRefresh.
                    holder.txt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int i = 0; i < list.size(); i++) {
                                ProductTypeModel model = list.get(i);
                                if (i == position) {
                                    model.choose = true;
                                    onRefresh(model.id);
                                } else {
                                    model.choose = false;
                                }
                            }
                            // notifyDataSetChanged rebinds every tab so the old underline goes and
                            // the new one shows; changing the flags alone would not redraw the
                            // strip.
                            ProductTypeAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View view_line;
            TextView txt_name;

            public ViewHolder(View view) {
                super(view);
            }
        }

    }

    /**
     * Adapter for product cards; it shows each ProductDetailModel and wires the card's submit
     * button.
     */
    public class ProductDetailAdapter extends RecyclerView.Adapter<ProductDetailAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private Context context;
        private List<ProductDetailModel> list;

        public ProductDetailAdapter(Context context, List<ProductDetailModel> list) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The seven TextViews are looked up once per holder so binding does not search the
            // view tree.
            View view = mInflater.inflate(com.antong.truckmarket.R.layout.item_product_detail, parent, false);
            ViewHolder holder = new ViewHolder(view);
            holder.txt_name = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_name);
            holder.txt_sign1 = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_sign1);
            holder.txt_expected_annual = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_expected_annual);
            holder.txt_date = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_date);
            holder.txt_price = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_price);
            holder.txt_rate = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_rate);
            holder.txt_submit = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_submit);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // A null entry is skipped without touching the holder.
            ProductDetailModel model = list.get(position);
            if (model != null) {
                holder.txt_name.setText(model.name);
                // The realizable sign shows only when the flag equals 1; any other value uses
                // GONE, which removes its space. Both cases are set because a recycled holder may
                // carry the previous row's visibility.
                if (model.realizable == 1) {
                    holder.txt_sign1.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_sign1.setVisibility(View.GONE);
                }
                holder.txt_expected_annual.setText(model.expectedAnnual);
                // The double time and price fields become display strings through
                // ArithUtil.formatPrice and PriceUtils.formatPrcie; the rate strings are shown as
                // given.
                holder.txt_date.setText(ArithUtil.formatPrice(model.time));
                holder.txt_price.setText(PriceUtils.formatPrcie(model.price));
                holder.txt_rate.setText(model.rate);
                // The listener is replaced on each bind, and every card starts PurchaseActivity
                // with an Intent that carries no extras.
                holder.txt_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
//                        点击跳转认购详情页面
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txt_name, txt_sign1, txt_expected_annual, txt_date, txt_price, txt_rate, txt_submit;

            public ViewHolder(View view) {
                super(view);
            }
        }
    }
}
