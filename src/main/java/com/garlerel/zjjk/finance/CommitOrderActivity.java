/*
 * Shows the order confirmation screen with a title bar whose right button is hidden. The back
 * button just closes it. Submit shows a payment-success toast and closes this screen along with
 * any still-open PurchaseActivity and RiskDetailsActivity, reached through their static instance
 * fields, so the whole purchase chain unwinds at once.
 */
package com.garlerel.zjjk.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.util.ToastUtil;

/**
 * 功能描述：确认订单
 */

public class CommitOrderActivity extends Act_Base implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_api_hudlayout_land);
        initView();
    }

    private void initView() {
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_submit).setOnClickListener(this);
        titleTV.setText("确认订单");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
            case com.antong.truckmarket.R.id.txt_submit:
                ToastUtil.showToast("支付成功");
                finish();
                // Each static instance is checked for null and for already finishing, so finish is
                // called only on a screen that is still alive and not yet closing.
                if (PurchaseActivity.instance != null && !PurchaseActivity.instance.isFinishing()) {
                    PurchaseActivity.instance.finish();
                }
                if (RiskDetailsActivity.instance != null && !RiskDetailsActivity.instance.isFinishing()) {
                    RiskDetailsActivity.instance.finish();
                }
                break;
            default:
                break;
        }
    }
}
