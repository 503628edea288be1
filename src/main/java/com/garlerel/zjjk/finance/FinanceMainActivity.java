/*
 * Builds the finance home screen from lists made in initView: a title bar, a vertically scrolling
 * news banner, a poster carousel and a two-column grid of products. The grid is bound by the inner
 * FinanceMainAdapter. Tapping a card or the txt_main_tip4 text opens PurchaseActivity, txt_more
 * opens ProductListActivity, and the left button closes the screen. No state is kept in fields;
 * every list is local to initView and handed straight to its view.
 */
package com.garlerel.zjjk.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.adapter.BannerAdapter;
import com.garlerel.zjjk.bean.AdvertwareModel;
import com.garlerel.zjjk.bean.FinanceMainModel;
import com.garlerel.zjjk.bean.HomeNewsBean;
import com.garlerel.zjjk.scrolllistview.VerticalBannerView;
import com.garlerel.zjjk.view.CostumPosterView;
import com.garlerel.zjjk.view.FullyGridLayoutManager;
import com.garlerel.zjjk.view.MyPosterOnClick;
import com.garlerel.zjjk.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：理财
 */

public class FinanceMainActivity extends Act_Base implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_exit_dialog);
        initView();
    }

    /**
     * Wires the title bar, then builds each list and hands it to its view, so all content is in
     * place by the end of onCreate.
     */
    private void initView() {
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_more).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_main_tip4).setOnClickListener(this);
        titleTV.setText("理财");

        // Each HomeNewsBean takes a headline, a link and an int, here 1 for all three items; the
        // same local variable is reassigned for each new bean before it is added.
        List<HomeNewsBean> dataList = new ArrayList<>();
        HomeNewsBean bean = new HomeNewsBean("江苏首批25个江苏特色小镇创建名单发布",
                "http://finance.ifeng.com/a/20170508/15360115_0.shtml", 1);
        dataList.add(bean);
        bean = new HomeNewsBean("越共中央决定免除丁罗升中央政治局委员职务",
                "http://news.qq.com/a/20170508/001430.htm", 1);
        dataList.add(bean);
        bean = new HomeNewsBean("写给12科教师的春联，佛山老师快来领祝福咯！",
                "http://learning.sohu.com/20170203/n479834140.shtml", 1);
        dataList.add(bean);

        // The adapter is attached before start() so the banner already has its three items when
        // scrolling begins.
        VerticalBannerView bannerView = (VerticalBannerView) findViewById(com.antong.truckmarket.R.id.bannerView);
        BannerAdapter bannerAdapter = new BannerAdapter(dataList);
        bannerView.setAdapter(bannerAdapter);
        bannerView.start();

        CostumPosterView task_posterView = (CostumPosterView) findViewById(com.antong.truckmarket.R.id.task_posterView);
        // Three poster entries with ids "1" to "3" share the same title, subtitle and image.
        List<AdvertwareModel> adList = new ArrayList<>();
        adList.add(new AdvertwareModel("1", "金牛基金 基金界“奥斯卡”",
                "工匠精神打造精品基金",
                "http://cnews.chinadaily.com.cn/img/attachement/jpg/site1/20170505/bc305bcee6d91a762fd852.jpg"));
        adList.add(new AdvertwareModel("2", "金牛基金 基金界“奥斯卡”",
                "工匠精神打造精品基金",
                "http://cnews.chinadaily.com.cn/img/attachement/jpg/site1/20170505/bc305bcee6d91a762fd852.jpg"));
        adList.add(new AdvertwareModel("3", "金牛基金 基金界“奥斯卡”",
                "工匠精神打造精品基金",
                "http://cnews.chinadaily.com.cn/img/attachement/jpg/site1/20170505/bc305bcee6d91a762fd852.jpg"));
        task_posterView.setData(adList, true, true, new MyPosterOnClick() {
            @Override
            public void onMyclick(int position) {

            }
        });

        // Four products come in two alternating kinds; the third argument is 1 for ids "1" and "3"
        // and 0 for ids "2" and "4".
        List<FinanceMainModel> list = new ArrayList<>();
        list.add(new FinanceMainModel("1", "变现通1907523", 1, "4.8840%", "预期年化收益率",
                "238天 100元起投"));
        list.add(new FinanceMainModel("2", "固收理财", 0, "4.8840%", "预期年化收益率",
                "投资期限 730天"));
        list.add(new FinanceMainModel("3", "变现通1907523", 1, "4.8840%", "预期年化收益率",
                "238天 100元起投"));
        list.add(new FinanceMainModel("4", "固收理财", 0, "4.8840%", "预期年化收益率",
                "投资期限 730天"));
        FinanceMainAdapter adapter = new FinanceMainAdapter(this, list);

        RecyclerView recyv_grid = (RecyclerView) findViewById(com.antong.truckmarket.R.id.recyv_grid);
        // A span count of 2 lays the four products out as two rows of two cards.
        recyv_grid.setLayoutManager(new FullyGridLayoutManager(this, 2));
        recyv_grid.setAdapter(adapter);
        recyv_grid.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 2,
                getResources().getColor(com.antong.truckmarket.R.color.gray_f8f8f8)));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; any id not listed falls to default and is ignored.
        switch (v.getId()) {
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
            case com.antong.truckmarket.R.id.txt_main_tip4:
                Intent intent = new Intent(this, PurchaseActivity.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.txt_more:
                startActivity(new Intent(this, ProductListActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Binds FinanceMainModel items to item_main_finance cards. It is an inner, non-static class,
     * so the startActivity in its click listener is the enclosing activity's; the context field is
     * only used to build the Intent.
     */
    public class FinanceMainAdapter extends RecyclerView.Adapter<FinanceMainAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private Context context;
        private List<FinanceMainModel> list;

        public FinanceMainAdapter(Context context, List<FinanceMainModel> list) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            this.list = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of throwing.
            return list == null ? 0 : list.size();
        }

        @Override
        public FinanceMainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false because RecyclerView attaches the view itself; the
            // five TextViews are looked up once here and cached in the holder, so binding needs no
            // findViewById.
            View view = mInflater.inflate(com.antong.truckmarket.R.layout.item_main_finance, parent, false);
            FinanceMainAdapter.ViewHolder holder = new FinanceMainAdapter.ViewHolder(view);
            holder.txt_new = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_new);
            holder.txt_title = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_title);
            holder.txt_yield = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_yield);
            holder.txt_tip = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_tip);
            holder.txt_content = (TextView) view.findViewById(com.antong.truckmarket.R.id.txt_content);
            return holder;
        }

        @Override
        public void onBindViewHolder(FinanceMainAdapter.ViewHolder holder, final int position) {
            // A null entry is skipped, so the recycled holder keeps whatever it last showed.
            final FinanceMainModel model = list.get(position);
            if (model != null) {
                // The badge is reset to INVISIBLE before the isNew check because holders are
                // reused; without the reset, a row recycled from a new product would keep its
                // badge. INVISIBLE rather than GONE keeps the badge's space in the layout.
                holder.txt_new.setVisibility(View.INVISIBLE);
                if (model.isNew == 1) {
                    holder.txt_new.setVisibility(View.VISIBLE);
                }
                holder.txt_title.setText(model.title);
                holder.txt_yield.setText(model.yield);
                holder.txt_tip.setText(model.tip);
                holder.txt_content.setText(model.content);
                // A new listener replaces the previous one on every bind, and every card opens the
                // same PurchaseActivity whatever its position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * The fields are filled by onCreateViewHolder, not by this constructor.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txt_new, txt_title, txt_yield, txt_tip, txt_content;

            public ViewHolder(View view) {
                super(view);
            }
        }
    }
}
